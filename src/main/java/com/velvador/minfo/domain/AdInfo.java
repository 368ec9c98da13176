package com.velvador.minfo.domain;

public class AdInfo extends Domain{

	private int adPos;
	private int listPos;
	/**
	 * @return the adPos
	 */
	public int getAdPos() {
		return adPos;
	}
	/**
	 * @return the listPos
	 */
	public int getListPos() {
		return listPos;
	}
	/**
	 * @param adPos the adPos to set
	 */
	public void setAdPos(int adPos) {
		this.adPos = adPos;
	}
	/**
	 * @param listPos the listPos to set
	 */
	public void setListPos(int listPos) {
		this.listPos = listPos;
	}
}
