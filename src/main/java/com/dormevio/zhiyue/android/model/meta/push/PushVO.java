/*
 * A plain holder for one push message's fields. It is filled and read back through its setters and
 * getters, and none of the values are checked.
 */
package com.dormevio.zhiyue.android.model.meta.push;

/**
 * A push from the server: the app (pid) and article (aid) it is about, and the message to show.
 */
public class PushVO {
	private long pid;
	private String aid;
	private String msg;

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
