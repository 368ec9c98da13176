/*
 * Response envelope parsed from server JSON: status carries a numeric code (set to the HTTP
 * layer's network-error code when no body arrives), resultDTO holds the outcome flag and message,
 * and resultField holds an untyped payload.
 */
package com.velvador.android.dto;

public class ResultBlockDTO {
	
	private ResultDTO resultDTO;
	private Object resultField;
	private int status;
	
	public ResultDTO getResultDTO() {
		return resultDTO;
	}
	public Object getResultField() {
		return resultField;
	}
	public int getStatus() {
		return status;
	}
	public void setResultDTO(ResultDTO resultDTO) {
		this.resultDTO = resultDTO;
	}
	public void setResultField(Object resultField) {
		this.resultField = resultField;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * Fields are joined on separate lines, and null members print as "null".
	 */
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("[status=");
		strBuilder.append(status);
		strBuilder.append("\n");
		strBuilder.append("resultDTO=");
		strBuilder.append(resultDTO);
		strBuilder.append("\n");
		strBuilder.append("resultField=");
		strBuilder.append(resultField);
		strBuilder.append("]");
		return strBuilder.toString();
	}
}
