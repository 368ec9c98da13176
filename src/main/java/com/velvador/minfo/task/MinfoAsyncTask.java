/*
 * Runs a method, chosen by class and method name, off the main thread and passes the result to a
 * MinfoHttpCallback. onPreExecute and onPostExecute run on the main thread and report begin and
 * completion with taskId. doInBackground ignores its parameters and uses only the stored
 * SecurityDTO.
 */
package com.velvador.minfo.task;

import android.os.AsyncTask;
import android.util.Log;

import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.SecurityDTO;

import java.lang.reflect.Method;

public class MinfoAsyncTask extends AsyncTask<Object, Integer, Object> {
	// clsName 默认值
	private String clsName = "com.velvador.android.http.UserRequest";
	private String methodName;
	private MinfoHttpCallback httpCallback;
	// 请求的序列号   
	private int taskId;
	private SecurityDTO securityDTO;

	public MinfoAsyncTask(int taskId, SecurityDTO securityDTO) {
		this(taskId, securityDTO, null);
	}

	public MinfoAsyncTask(int taskId, SecurityDTO dto, MinfoHttpCallback httpCallback) {
		super();
		this.taskId = taskId;
		this.httpCallback = httpCallback;
		this.securityDTO = dto;
		if (securityDTO == null) {
			throw new RuntimeException("securityDTO cannot null!");
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		Object result = null;
		try {
			Log.e("devuser", "clsName:" + clsName + "  methodName:" + methodName + " httpCallback=" + httpCallback);
			// 通过反射调用指定类的方法
			Class<?> proxyClass = Class.forName(clsName);
			// getDeclaredMethod finds only a method declared on that class itself that takes one
			// SecurityDTO. The class needs a no-arg constructor. methodName must be set before
			// execute, or the lookup fails.
			Method method = proxyClass.getDeclaredMethod(methodName, SecurityDTO.class);
			Object proxy = proxyClass.newInstance();
			result = method.invoke(proxy, securityDTO);
		} catch (Exception e) {
			// Any failure in loading, lookup or invocation is logged, and null is returned as the
			// result.
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (httpCallback != null) {
			// The invoked method must return a ResultBlockDTO or null for this cast to succeed. A
			// failed call reaches the callback as null.
			httpCallback.onRequestComplete(taskId, (ResultBlockDTO) result);
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (httpCallback != null) {
			httpCallback.onRequestBegin(taskId);
		}
	}

	public void setClsName(String clsName, String methodName) {
		this.clsName = clsName;
		this.methodName = methodName;
	}

	public void setHttpCallback(MinfoHttpCallback httpCallback) {
		this.httpCallback = httpCallback;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

}
