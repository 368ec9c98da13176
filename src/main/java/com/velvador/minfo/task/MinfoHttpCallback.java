package com.velvador.minfo.task;

import com.velvador.android.dto.ResultBlockDTO;

/**
 * @Description: 网络请求统一返回数据处理
 * 
 */
public interface MinfoHttpCallback {
	// 请求返回
	void onRequestComplete(int id, ResultBlockDTO result);

	// 请求开始
	void onRequestBegin(int id);
}
