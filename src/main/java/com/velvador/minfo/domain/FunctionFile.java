package com.velvador.minfo.domain;

import com.alibaba.fastjson.JSON;
import com.velvador.android.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class FunctionFile extends Domain {
	private String remindType;
	private String filePaths;
	private String infoUuid;
	private String remindTime;
	private String appName;
	/** 是否是阴历*/
	private boolean isLunar;
	private String location = "";
	private LocDomain locationObj;
	
	public JSONArray getFilePathJsonArray() throws JSONException {
		if (StringUtils.hasText(filePaths)) {
			return new JSONArray(filePaths);
			
		}else{
			return new JSONArray();
		}
	}
	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}
	/**
	 * @return the filePaths
	 */
	public String getFilePaths() {
		return filePaths;
	}
	/**
	 * @return the infoUuid
	 */
	public String getInfoUuid() {
		return infoUuid;
	}
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * @return the locationObj
	 */
	public LocDomain getLocationObj() {
		return locationObj;
	}

	/**
	 * @return the remindTime
	 */
	public String getRemindTime() {
		return remindTime;
	}
	/**
	 * @return the remindType
	 */
	public String getRemindType() {
		return remindType;
	}

	public void initLocationObj() {
		if (StringUtils.hasText(location)) {
			locationObj = JSON.parseObject(location, LocDomain.class);
		}
		
	}
	/**
	 * @return the isLunar
	 */
	public boolean isLunar() {
		return isLunar;
	}
	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	/**
	 * @param filePaths the filePaths to set
	 */
	public void setFilePaths(String filePaths) {
		this.filePaths = filePaths;
	}
	/**
	 * @param infoUuid the infoUuid to set
	 */
	public void setInfoUuid(String infoUuid) {
		this.infoUuid = infoUuid;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	
	/**
	 * @param locationObj the locationObj to set
	 */
	public void setLocationObj(LocDomain locationObj) {
		this.locationObj = locationObj;
	}
	/**
	 * @param isLunar the isLunar to set
	 */
	public void setLunar(boolean isLunar) {
		this.isLunar = isLunar;
	}
	/**
	 * @param remindTime the remindTime to set
	 */
	public void setRemindTime(String remindTime) {
		this.remindTime = remindTime;
	}
	/**
	 * @param remindType the remindType to set
	 */
	public void setRemindType(String remindType) {
		this.remindType = remindType;
	}
	
}
