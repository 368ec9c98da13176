package com.velvador.minfo.file;

import java.util.List;

public interface FileResultCallback<DocItem> {
	public void onResultCallback(List<DocItem> result);
}
