/*
 * Pairs a file name with its FileTypeEnum category, using plain getters and setters; the
 * no-argument constructor leaves both fields null.
 */
package com.velvador.minfo.domain;

/**
 *
 * @Description: 文件类型
 */
public class FileType {

	/**
	 * 文件名称
	 */
	private String fileName;
	
	/**
	 * 类型
	 */
	private FileTypeEnum fileTypeEnum;
	
	public FileType() {
	}
	
	public FileType(FileTypeEnum fileTypeEnum, String	fileName ) {
		this.fileTypeEnum = fileTypeEnum;
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public FileTypeEnum getFileTypeEnum() {
		return fileTypeEnum;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileTypeEnum(FileTypeEnum fileTypeEnum) {
		this.fileTypeEnum = fileTypeEnum;
	}

}
