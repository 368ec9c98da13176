/*
 * Plain holder of one client version's name, code, type, file path and remark, filled and read
 * through getters and setters that do no checking.
 */
package com.velvador.minfo.dto;

/** A client version as the update server describes it. */
public class ClientUpdateDTO {

	private String appName;
	/**
	 * This stays 0 until set, and the other fields stay null until set.
	 */
	private int versionCode;
	private String versionName;
	private ClientTypeEnum clientType;
	private String filePath;
	private String remark;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public ClientTypeEnum getClientType() {
		return clientType;
	}

	public void setClientType(ClientTypeEnum clientType) {
		this.clientType = clientType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
