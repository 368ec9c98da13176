/*
 * Request payload with three untyped fields; it is serialized to JSON as a whole for POSTs, or
 * each field is turned into a query parameter with toString() for GETs, so no field may be null
 * there.
 */
package com.velvador.android.dto;

public class SecurityDTO {

	private Object secField;             //安全字段[指定认证]
	private Object infoField;            //认证的数据域
	private Object otherField;           //其它扩展字段
	
	public Object getInfoField() {
		return infoField;
	}
	public Object getOtherField() {
		return otherField;
	}
	public Object getSecField() {
		return secField;
	}
	public void setInfoField(Object infoField) {
		this.infoField = infoField;
	}
	public void setOtherField(Object otherField) {
		this.otherField = otherField;
	}
	public void setSecField(Object secField) {
		this.secField = secField;
	}
	
	
}
