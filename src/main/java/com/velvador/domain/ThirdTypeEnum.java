package com.velvador.domain;

public enum ThirdTypeEnum {
	BAIDU,
	QQ,
	RENREN,
	SINA
}
