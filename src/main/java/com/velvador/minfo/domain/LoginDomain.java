/*
 * Extends UserDomain with login state: an online flag, login time, security question and answer, a
 * UserDTO and a higher400 flag. The constructors pass the user name, password and optional uuid to
 * UserDomain, and some also set the online flag and login time.
 */
package com.velvador.minfo.domain;

import com.velvador.minfo.dto.UserDTO;

import java.util.Date;

public class LoginDomain extends UserDomain {
	/**
	 * Defaults to false and changes only through setHigher400.
	 */
	private boolean higher400;
	private boolean onLine;
	private Date loginTime;
	private String secAnswer;
	private String secQst;
	private UserDTO userDTO;

	public LoginDomain(String userName, String password) {
		super(userName, password);
	}

	public LoginDomain(String uuid, String userName, String password) {
		super(uuid, userName, password);
	}

	public LoginDomain(String uuid, String userName, String password,
			boolean onLine, Date loginTime) {
		super(uuid, userName, password);
		this.onLine = onLine;
		this.loginTime = loginTime;
	}

	public LoginDomain(String userName, String password, boolean onLine,
			Date loginTime) {
		super(userName, password);
		this.onLine = onLine;
		this.loginTime = loginTime;
	}

	public Date getLoginTime() {
		// When no time was stored, each call returns a fresh Date holding the current moment. That
		// value is not saved, so two calls can differ.
		return this.loginTime == null ? new Date() : loginTime;
	}

	public String getSecAnswer() {
		return secAnswer;
	}

	public String getSecQst() {
		return secQst;
	}

	public UserDTO getUserDTO() {
		return userDTO;
	}

	public boolean isHigher400() {
		return higher400;
	}

	public boolean isOnLine() {
		return onLine;
	}

	public void setHigher400(boolean higher400) {
		this.higher400 = higher400;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public void setOnLine(boolean onLine) {
		this.onLine = onLine;
	}

	public void setSecAnswer(String secAnswer) {
		this.secAnswer = secAnswer;
	}

	public void setSecQst(String secQst) {
		this.secQst = secQst;
	}

	public void setUserDTO(UserDTO userDTO) {
		this.userDTO = userDTO;
	}

	@Override
	public String toString() {
		// Puts the security answer and question in front of UserDomain's text; unset fields print
		// as "null".
		return "secAnswer=" + secAnswer + " secQst=" + secQst + " "
				+ super.toString();
	}

}
