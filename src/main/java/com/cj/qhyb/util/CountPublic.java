/*
 * Holds five int counters, each with a plain getter and setter and no checks; every count starts
 * at 0 until set.
 */
package com.cj.qhyb.util;

public class CountPublic {
	int indexCount ;
	int brandCount ;
	int interestCount ;
	int bmCount;
	int nearCount;
	public int getIndexCount() {
		return indexCount;
	}
	public void setIndexCount(int indexCount) {
		this.indexCount = indexCount;
	}
	public int getBrandCount() {
		return brandCount;
	}
	public void setBrandCount(int brandCount) {
		this.brandCount = brandCount;
	}
	public int getInterestCount() {
		return interestCount;
	}
	public void setInterestCount(int interestCount) {
		this.interestCount = interestCount;
	}
	public int getBmCount() {
		return bmCount;
	}
	public void setBmCount(int bmCount) {
		this.bmCount = bmCount;
	}
	public int getNearCount() {
		return nearCount;
	}
	public void setNearCount(int nearCount) {
		this.nearCount = nearCount;
	}
}
