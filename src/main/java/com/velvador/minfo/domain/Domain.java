package com.velvador.minfo.domain;

import java.util.Date;
import java.util.UUID;

import util.DateUtils;

public class Domain {
	public Domain(String newUuid) {
		super();
		this.uuid = newUuid;
	}
	public Domain() {
		super();
		this.uuid = UUID.randomUUID().toString();
	}
	
	private long timeStanp;
	private String uuid;
	
	/**
	 * @return the timeStanp
	 */
	public long getTimeStanp() {
		return timeStanp;
	}
	/**
	 * @return the timeStanp formatted as yyyy-MM-dd HH:mm
	 */
	public String getTimeStanpStr() {
		return DateUtils.formatDate(new Date(timeStanp), "yyyy-MM-dd HH:mm");
	}
	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}
	/**
	 * @param timeStanp the timeStanp to set
	 */
	public void setTimeStanp(long timeStanp) {
		this.timeStanp = timeStanp;
	}
	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
