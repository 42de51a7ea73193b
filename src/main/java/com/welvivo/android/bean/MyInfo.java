/*
 * Holds the user's points as a string, with one getter and one setter.
 */
package com.welvivo.android.bean;

/**
 *@Description:我的信息(积分)
 */

public class MyInfo {
	private String integral;

	public String getIntegral() {
		return integral;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}
}
