package com.velvador.minfo.dto;

/**
 * Names three client kinds; declaration order fixes ordinals 0 to 2.
 */
public enum ClientTypeEnum {
	APPLE, ANDROID, PC
}
