/*
 * Lists the data types a property column can have, each with a display label and a numeric index.
 * Chinese labels use indexes 0 to 4 and English labels 5 to 8, with no English password entry.
 * Lookups scan values() and return null when nothing matches, and label lookups compare exactly.
 */
package com.velvador.minfo.domain;

public enum DataTypeEnum{
	TEXT("文本", 0),DATA("数字", 1), DATE("日期", 2), SELECTION("选项", 3), PASSWORD("密码", 4)
	,TEXT_EN("Text", 5),DATA_EN("Digit", 6), DATE_EN("Date", 7), SELECTION_EN("Option", 8);
	private DataTypeEnum(String newName, int newIndex){
		this.name = newName;
		this.index = newIndex;
	}
	
	private int index;
	private String name;
	
	
	public static DataTypeEnum getDataTypeByIndex(int newIndex){
		for (DataTypeEnum dt : values()) {
			if (dt.getIndex() == newIndex) {
				return dt;
			}
		}
		return null;
	}
	
	public static DataTypeEnum getDataTypeByName(String newName){
		for (DataTypeEnum dt : values()) {
			if (dt.getName().equals(newName)) {
				return dt;
			}
		}
		return null;
	}
	
	public static String getName(int newIndex){
		for (DataTypeEnum dt : values()) {
			if (dt.getIndex() == newIndex) {
				return dt.name;
			}
		}
		return null;
	}
	
	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		// Changes the shared constant for every user in the process.
		this.index = index;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Joins index and label with an underscore, e.g. 5_Text.
	 */
	@Override
	public String toString() {
		return index + "_" + name;
	}
	
}
