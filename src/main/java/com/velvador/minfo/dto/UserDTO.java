/*
 * Plain holder of an account's fields as sent to and received from the server; every setter stores
 * its argument as given, null included, and each getter returns it unchanged.
 */
package com.velvador.minfo.dto;

/** An account as the server sends and takes it. */
public class UserDTO {

	private String userName;
	/**
	 * Kept as the plain string passed to setPassword; this class neither hashes nor clears it.
	 */
	private String password;
	private String email;
	private String imei;
	private String phoneNumber;
	private String longinToken;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getLonginToken() {
		return longinToken;
	}

	public void setLonginToken(String longinToken) {
		this.longinToken = longinToken;
	}
}
