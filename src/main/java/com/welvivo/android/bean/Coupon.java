/*
 * Data holder for one coupon, with a getter and setter for each field. The amounts are whole ints:
 * with fullMoney 100 and securityMoney 10, spending 100 takes 10 off. isUse and isInvalid are "Y"
 * or "N" strings rather than booleans, so callers compare them with "Y". invalidTime is kept as a
 * string and is not parsed here.
 */
package com.welvivo.android.bean;

/**
 *@Description:优惠券(满fullMoney减securityMoney; isUse/isInvalid: Y或N)
 */

public class Coupon {
	private String id;
	/**
	 * An int, so a fractional discount cannot be stored.
	 */
	private int securityMoney;
	private int fullMoney;
	private String securityName;
	private String seriesName;
	private String invalidTime;
	private String isUse;
	private String isInvalid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getSecurityMoney() {
		return securityMoney;
	}

	public void setSecurityMoney(int securityMoney) {
		this.securityMoney = securityMoney;
	}

	public int getFullMoney() {
		return fullMoney;
	}

	public void setFullMoney(int fullMoney) {
		this.fullMoney = fullMoney;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public String getInvalidTime() {
		return invalidTime;
	}

	public void setInvalidTime(String invalidTime) {
		this.invalidTime = invalidTime;
	}

	public String getIsUse() {
		return isUse;
	}

	public void setIsUse(String isUse) {
		this.isUse = isUse;
	}

	public String getIsInvalid() {
		return isInvalid;
	}

	public void setIsInvalid(String isInvalid) {
		this.isInvalid = isInvalid;
	}
}
