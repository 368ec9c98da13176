/*
 * Holds display data for one item: a JSONObject of key/value info plus a FunctionFile from which a
 * file count, reminder, location text and image path list are derived. setFunctionFile copies the
 * count, remind time and location once, at the moment it is called. getImgList instead reads the
 * FunctionFile lazily on first use. getShareInfo flattens the JSON info into text lines.
 */
package com.velvador.minfo.domain;

import com.velvador.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoDTO extends Domain {
	private FunctionFile functionFile;
	private List<String> imgList;
	private String location = "-";
	private String reminds;
	private int fileCount;
	private JSONObject jsonInfo;

	public InfoDTO() {
	}

	public InfoDTO(JSONObject jsonInfo) {
		this.jsonInfo = jsonInfo;
	}

	public int getFileCount() {
		return fileCount;
	}

	public FunctionFile getFunctionFile() {
		return functionFile;
	}

	public List<String> getImgList() {
		// The list is built only when StringUtils.hasChildren rejects it, so later calls reuse it.
		// It relies on setFunctionFile having been called first, because it reads functionFile
		// directly.
		if (!StringUtils.hasChildren(imgList)) {
			imgList = new ArrayList<String>();
			try {
				JSONArray jsonArray = functionFile.getFilePathJsonArray();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject imgJsonObj = jsonArray.getJSONObject(i);
					imgList.add(imgJsonObj.getString("filePath"));
				}
			} catch (JSONException e) {
				// A JSON error here keeps the paths already added before the failing entry, and
				// the list is returned as it stands.
				e.printStackTrace();
			}
		}
		return imgList;
	}

	public JSONObject getJsonInfo() {
		return jsonInfo;
	}

	public String getLocation() {
		return location;
	}

	public String getReminds() {
		return reminds;
	}

	public String getShareInfo() {
		// Keys come out in jsonInfo.keys() order, each as one "key:value" line; for example
		// {"a":"1","b":"2"} yields "a:1\nb:2\n". jsonInfo must have been set through the
		// constructor or setJsonInfo.
		Iterator<String> iterator = jsonInfo.keys();
		StringBuilder shareInfo = new StringBuilder();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				String value = jsonInfo.getString(key);
				shareInfo.append(key + ":" + value + "\n");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return shareInfo.toString();
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public void setFunctionFile(FunctionFile functionFile) {
		this.functionFile = functionFile;
		// A null FunctionFile leaves the count, reminder and location as they were.
		if (functionFile != null) {
			try {
				setFileCount(functionFile.getFilePathJsonArray().length());
			} catch (JSONException e) {
				// An unreadable path array counts as zero files.
				setFileCount(0);
				e.printStackTrace();
			}
			setReminds(functionFile.getRemindTime());
			// Location becomes a newline followed by the address only when a location object
			// exists and its address has text; otherwise it is reset to "-".
			location = functionFile.getLocationObj() != null
					&& StringUtils.hasText(functionFile.getLocationObj()
							.getShowAddress()) ? "\n"
					+ functionFile.getLocationObj().getShowAddress() : "-";
		}
	}

	public void setJsonInfo(JSONObject jsonInfo) {
		this.jsonInfo = jsonInfo;
	}

	public void setReminds(String reminds) {
		this.reminds = reminds;
	}
}
