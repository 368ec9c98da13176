/*
 * Plain holder of a feedback message together with its answers; extending Domain lets it be passed
 * wherever a Domain is taken, and each setter stores its value as given.
 */
package com.velvador.minfo.dto;

import com.velvador.minfo.domain.Domain;
import java.util.List;

/** A feedback message with the answers to it. */
public class FeedbackDTO extends Domain {

	private int feedbackId;
	private String title;
	private String username;
	private String comment;
	private String time;
	/**
	 * Null until set. The setter keeps the caller's list itself, so later changes to that list
	 * show here, and the getter hands back the same list.
	 */
	private List<FeedbackAnswerDTO> feedbackAnswerDTOs;

	public int getFeedbackId() {
		return feedbackId;
	}

	public void setFeedbackId(int feedbackId) {
		this.feedbackId = feedbackId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<FeedbackAnswerDTO> getFeedbackAnswerDTOs() {
		return feedbackAnswerDTOs;
	}

	public void setFeedbackAnswerDTOs(List<FeedbackAnswerDTO> feedbackAnswerDTOs) {
		this.feedbackAnswerDTOs = feedbackAnswerDTOs;
	}
}
