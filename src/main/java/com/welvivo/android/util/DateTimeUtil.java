/*
 * Builds an order number from the local time followed by a random three-digit suffix.
 */
package com.welvivo.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 *@Description:日期时间工具类
 */

public class DateTimeUtil {
	/**
	 * 生成订单编号: 当前时间(yyyyMMddHHmmss)加3位随机数
	 */
	public static String getOrderNum() {
		String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
		// %03d pads the random value from 0 to 999 to three digits, e.g. 7 becomes "007", so the
		// result always has 17 digits.
		return time + String.format(Locale.CHINA, "%03d", new Random().nextInt(1000));
	}
}
