/*
 * Gson target for the address list reply, so the field names must match the JSON keys. Address is
 * Serializable so that one can travel in an intent bundle, as the edit screen reads it.
 */
package com.welvivo.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 *@Description:收货地址列表(gson解析useraddress接口的返回)
 */

public class AddressInfo {
	public List<Address> data;

	public static class Address implements Serializable {
		private static final long serialVersionUID = 1L;
		public String id;
		//Y为默认地址
		public String isCheck;
		public String recipientName;
		public String recipientPhone;
		public String recipientTel;
		public String proName;
		public String cityName;
		public String areaName;
		public String userAddress;
	}
}
