/*
 * Outcome of a server call: flag tells success or failure, comment carries a message text, and
 * messageEnum keeps a status name as a plain String rather than a MessageEnum, so it must be
 * compared with a constant's name().
 */
package com.velvador.android.dto;

public class ResultDTO {
	
	private boolean flag;
	private String comment;
	private String messageEnum;
	
	/**
	 * The no-arg constructor lets JSON parsing build the object and then fill it through the
	 * setters.
	 */
	public ResultDTO(){}
	
	public ResultDTO(boolean flag, String comment, String messageEnum){
		this.flag = flag;
		this.comment = comment;
		this.messageEnum = messageEnum;
	}

	public String getComment() {
		return comment;
	}

	public String getMessageEnum() {
		return messageEnum;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setMessageEnum(String messageEnum) {
		this.messageEnum = messageEnum;
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("[flag=");
		strBuilder.append(flag);
		strBuilder.append("\n");
		strBuilder.append("comment=");
		strBuilder.append(comment);
		strBuilder.append("\n");
		strBuilder.append("messageEnum=");
		strBuilder.append(messageEnum);
		strBuilder.append("]");
		return strBuilder.toString();
	}
	
	
}
