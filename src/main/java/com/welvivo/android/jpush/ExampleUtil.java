/*
 * One string check used by the push receiver, in which null, empty and whitespace-only strings all
 * count as empty.
 */
package com.welvivo.android.jpush;

/**
 *@Description:推送用的工具方法
 */

public class ExampleUtil {
	/**
	 * 字符串为null、空或只有空白时返回true
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
