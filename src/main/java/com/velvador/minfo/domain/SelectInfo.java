package com.velvador.minfo.domain;

/**
 * Wraps one selection name, optionally with a uuid handed to Domain; setSelectName replaces the
 * name later.
 */
public class SelectInfo extends Domain {
	private String selectName;
	private long backDate;

	public SelectInfo(String selectName) {
		this.selectName = selectName;
	}

	public SelectInfo(String uuid, String selectName) {
		super(uuid);
		this.selectName = selectName;
	}

	public long getBackDate() {
		return backDate;
	}

	public String getSelectName() {
		return selectName;
	}

	public void setSelectName(String selectName) {
		this.selectName = selectName;
	}
}
