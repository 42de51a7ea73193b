/*
 * Data holder for one message: a numeric id, a title, the content, the release time as a string,
 * and a read flag, each with a plain getter and setter. isRead is a "Y" or "N" string, so an
 * unread check compares it with "N" instead of testing a boolean.
 */
package com.welvivo.android.bean;

/**
 *@Description:消息(isRead: Y已读, N未读)
 */

public class Message {
	private int id;
	private String msgTitle;
	private String msgContext;
	private String releaseTime;
	private String isRead;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsgTitle() {
		return msgTitle;
	}

	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}

	public String getMsgContext() {
		return msgContext;
	}

	public void setMsgContext(String msgContext) {
		this.msgContext = msgContext;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}
}
