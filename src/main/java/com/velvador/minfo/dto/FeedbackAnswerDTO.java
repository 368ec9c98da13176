/*
 * Plain holder of one answer's feedback id, user name, text and time; extending Domain lets it be
 * passed wherever a Domain is taken.
 */
package com.velvador.minfo.dto;

import com.velvador.minfo.domain.Domain;

/** An answer within a feedback thread. */
public class FeedbackAnswerDTO extends Domain {

	/**
	 * This stays 0 until set, and the strings stay null until set.
	 */
	private int feedbackId;
	private String username;
	private String answer;
	private String time;

	public int getFeedbackId() {
		return feedbackId;
	}

	public void setFeedbackId(int feedbackId) {
		this.feedbackId = feedbackId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
