/*
 * Static holder for a pair of in and out animation ids; clear resets both to 0.
 */
package com.cj.qhyb.util;

public class AnimationUtil {
	public static int ANIM_IN = 0;
	public static int ANIM_OUT = 0;

	public static void setLayout(int layoutIn, int layoutOut) {
		ANIM_IN = layoutIn;
		ANIM_OUT = layoutOut;
	}
	public static void clear(){
		ANIM_IN = 0;
		ANIM_OUT = 0;
	}
}
