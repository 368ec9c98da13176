/*
 * Hands a background scan's result list back to its caller.
 */
package com.velvador.minfo.file;

import java.util.List;

public interface FileResultCallback<T> {
	public void onResultCallback(List<T> result);
}
