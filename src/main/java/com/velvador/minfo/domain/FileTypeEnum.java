package com.velvador.minfo.domain;

public enum FileTypeEnum {
	/** 图片*/
	IMAGE,
	/** 声音*/
	AUDIO;
	
}
