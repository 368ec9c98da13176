/*
 * Basic user identity: a uuid, user name, password and optional third-party login type. Each
 * constructor ensures a uuid exists, generating a random one when none is given. The login type
 * can be set or read either as the enum or as its name, and the string forms are built to
 * round-trip.
 */
package com.velvador.minfo.domain;

import com.velvador.android.utils.StringUtils;

import enums.ThirdPartyType;

import java.util.UUID;

/**
 * 用户基本信息
 */
public class UserDomain {

	/**
	 * pwd
	 */
	private String password;
	private ThirdPartyType thirdTypeEnum;
	/**
	 * uuid
	 */
	private String uuid;

	/**
	 * userName
	 */
	private String userName;

	public UserDomain() {
		this.uuid = UUID.randomUUID().toString();
	}

	public UserDomain(String uuid, String userName, String userPwd) {
		// A null or empty uuid is replaced with a fresh random one, so the field starts non-null.
		this.uuid = !StringUtils.hasText(uuid) ? UUID.randomUUID().toString() : uuid;
		this.userName = userName;
		this.password = userPwd;
	}

	public UserDomain(String userName, String userPwd) {
		this.uuid = UUID.randomUUID().toString();
		this.userName = userName;
		this.password = userPwd;
	}

	/**
	 * 第三方登陆标志
	 */
	private boolean is3rd;

	public String getPassword() {
		return password;
	}

	public ThirdPartyType getThirdTypeEnum() {
		return thirdTypeEnum;
	}

	public String getThirdTypeEnumStr() {
		// Returns "" for no type, which setThirdTypeEnumStr then ignores, so the pair round-trips.
		return thirdTypeEnum == null ? "" : thirdTypeEnum.name();
	}

	public String getUserName() {
		return userName;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isIs3rd() {
		return is3rd;
	}

	public void setIs3rd(boolean is3rd) {
		this.is3rd = is3rd;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setThirdTypeEnum(ThirdPartyType thirdTypeEnum) {
		this.thirdTypeEnum = thirdTypeEnum;
	}

	public void setThirdTypeEnumStr(String thirdTypeEnumStr) {
		if (StringUtils.hasText(thirdTypeEnumStr)) {
			// Empty or null input leaves the current type unchanged, and an unknown name throws
			// IllegalArgumentException from valueOf.
			this.thirdTypeEnum = ThirdPartyType.valueOf(thirdTypeEnumStr);
		}
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		// The password is left out of this text.
		StringBuilder sb = new StringBuilder();
		sb.append("uuid:: ").append(uuid);
		sb.append("  userName::").append(userName);
		return sb.toString();
	}

}
