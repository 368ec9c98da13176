/*
 * English-only counterpart of the data types, using the same indexes 0 to 4 as the Chinese labels
 * in DataTypeEnum and adding Password. Lookups by index or label scan values() and return null
 * when nothing matches. toString joins index and label with an underscore, e.g. 0_Text.
 */
package com.velvador.minfo.domain;

public enum DataTypeEnumEn{
	TEXT("Text", 0),DATA("Digit", 1), DATE("Date", 2), SELECTION("Option", 3), PASSWORD("Password", 4);

	private DataTypeEnumEn(String newName, int newIndex){
		this.name = newName;
		this.index = newIndex;
	}
	
	private int index;
	private String name;
	
	
	public static DataTypeEnumEn getDataTypeByIndex(int newIndex){
		for (DataTypeEnumEn dt : values()) {
			if (dt.getIndex() == newIndex) {
				return dt;
			}
		}
		return null;
	}
	
	public static DataTypeEnumEn getDataTypeByName(String newName){
		for (DataTypeEnumEn dt : values()) {
			// Exact, case-sensitive label match; a null newName simply never matches.
			if (dt.getName().equals(newName)) {
				return dt;
			}
		}
		return null;
	}
	
	public static String getName(int newIndex){
		for (DataTypeEnumEn dt : values()) {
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
		this.index = index;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return index + "_" + name;
	}
}
