/*
 * Pairs a ThirdPartyType with three int values for one third-party login option, each readable and
 * replaceable through getters and setters with no checks.
 */
package com.velvador.minfo.domain;

import enums.ThirdPartyType;

public class Login3rd extends Domain {
	private int appIcon;
	private int appStr;
	private int iconRes;

	private ThirdPartyType thirdTypeEnum;

	/**
	 * There is no empty constructor, so every instance starts with all four values given; a null
	 * ThirdPartyType is stored as is.
	 */
	public Login3rd(int appIcon, int appStr, int iconRes,
			ThirdPartyType thirdTypeEnum) {
		this.appIcon = appIcon;
		this.appStr = appStr;
		this.iconRes = iconRes;
		this.thirdTypeEnum = thirdTypeEnum;
	}

	public int getAppIcon() {
		return appIcon;
	}

	public int getAppStr() {
		return appStr;
	}

	public int getIconRes() {
		return iconRes;
	}

	public ThirdPartyType getThirdTypeEnum() {
		return thirdTypeEnum;
	}

	public void setAppIcon(int appIcon) {
		this.appIcon = appIcon;
	}

	public void setAppStr(int appStr) {
		this.appStr = appStr;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public void setThirdTypeEnum(ThirdPartyType thirdTypeEnum) {
		this.thirdTypeEnum = thirdTypeEnum;
	}
}
