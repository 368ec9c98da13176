/*
 * Declares how a list of AppInfo objects is read from an input stream and written back as an XML
 * string.
 */
package com.velvador.minfo.common;

import com.velvador.minfo.domain.AppInfo;

import java.io.InputStream;
import java.util.List;

public interface AppInfoPaser {
	/**
	 * 解析输入流 得到AppInfo对象集合
	 */
	public List<AppInfo> parse(InputStream is) throws Exception;

	/**
	 * @return 序列化后的xml字符串
	 */
	public String serialize(List<AppInfo> appInfos) throws Exception;
}
