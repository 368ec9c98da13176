package com.velvador.android.dto;

public enum MessageEnum {
	
	RESPONSE_OK,//成功
	RESPONSE_FAIL,//未成功
	RECEIVE_NULL,//传输错误
	USER_UNEXISTS,
	KEY_DUPLICATION,//key值重复
	REPEATE_INVITATION,//重复邀请
	OWER_DELETE_SELF,
	BAIDU_BIND_ERROR,
	SECURITY_EXCEPTION,//安全异常
	UN_EXIST,//不存在
	NO_NEW_VERSION;
}
