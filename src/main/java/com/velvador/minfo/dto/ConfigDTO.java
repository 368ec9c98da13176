package com.velvador.minfo.dto;

/** One remote configuration entry, keyed by its type. */
public class ConfigDTO {

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
