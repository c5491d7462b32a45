/*
 * Maps a 0-based index onto the integers minValue..maxValue and shows each one zero-padded to two
 * digits, so (1, 12) has 12 items and index 4 reads "05".
 */
package com.cj.qhyb.timepicker;

/**
 * 从minValue到maxValue的整数，两位显示
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		return String.format("%02d", minValue + index);
	}

	@Override
	public int getMaximumLength() {
		// A width hint in characters: 2 for a maximum of 59, 4 for a four-digit year.
		return String.format("%02d", maxValue).length();
	}
}
