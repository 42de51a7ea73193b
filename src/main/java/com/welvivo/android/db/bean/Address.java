/*
 * Record of one locally saved address. It is filled by the constructor, can only be read
 * afterwards, and has no setters. AddressDao builds one from a query row and writes its fields
 * back as columns of the same names. isDefault is a string, and lookups match only "1".
 */
package com.welvivo.android.db.bean;

/**
 *@Description:本地保存的用户默认收货地址(isDefault为"1"表示默认地址, ssq为省市区)
 */

public class Address {
	private String username;
	private String name;
	private String phone;
	private String address;
	private String isDefault;
	private String ssq;

	public Address(String username, String name, String phone, String address, String isDefault, String ssq) {
		this.username = username;
		this.name = name;
		this.phone = phone;
		this.address = address;
		this.isDefault = isDefault;
		this.ssq = ssq;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getIsDefault() {
		return isDefault;
	}

	public String getSsq() {
		return ssq;
	}
}
