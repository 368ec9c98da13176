/*
 * A plain data holder for a stored account: a title, user name, password, creation time and owning
 * user id, with the id kept by the Domain parent.
 */
package com.velvador.minfo.domain;

import java.util.Date;

/**
 * 
 * @Description: 账户
 */
public class AccountDomain extends Domain {

	private Date addedTime;
	private String password;
	private String title;
	private Integer userId;
	private String userName;

	public AccountDomain() {
		super();
	}

	/**
	 * This constructor and the next keep an existing id, and the next leaves addedTime null; the
	 * third builds a record without an id.
	 */
	public AccountDomain(String id, String title, String userName, String password, Date addedTime, Integer userId) {
		super(id);
		this.title = title;
		this.userName = userName;
		this.password = password;
		this.addedTime = addedTime;
		this.userId = userId;
	}

	public AccountDomain(String id, String title, String userName, String password, Integer userId) {
		super(id);
		this.title = title;
		this.userName = userName;
		this.password = password;
		this.userId = userId;
	}

	public AccountDomain(String title, String userName, String password, Date addedTime, Integer userId) {
		super();
		this.title = title;
		this.userName = userName;
		this.password = password;
		this.addedTime = addedTime;
		this.userId = userId;
	}

	public Date getAddedTime() {
		return addedTime;
	}

	public String getPassword() {
		return password;
	}

	public String getTitle() {
		return title;
	}

	public Integer getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setAddedTime(Date addedTime) {
		this.addedTime = addedTime;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("title:: ").append(title);
		sb.append("  userName::").append(userName);
		sb.append("  password:: ").append(password);
		return sb.toString();
	}
}
