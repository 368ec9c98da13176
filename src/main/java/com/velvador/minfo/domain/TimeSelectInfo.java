package com.velvador.minfo.domain;

import android.util.Log;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;

/**
 * Holds a file name and an optional full path, and derives a long backDate from the name. The
 * constructors and setSelectName all run initTimeName to do this; setFullPath does not.
 */
public class TimeSelectInfo extends Domain {
	private long backDate;
	private String selectName;
	private String fullPath;

	public TimeSelectInfo(String selectName) {
		this.selectName = selectName;
		initTimeName();
	}

	public TimeSelectInfo(String fullPath, String selectName) {
		this.selectName = selectName;
		this.fullPath = fullPath;
		initTimeName();
	}

	/**
	 * A name containing "-" yields the digits between the last "-" and the last ".", so
	 * "data-1500.zip" gives 1500. Otherwise the logged-in user name and ".zip" are stripped, so
	 * "user1500.zip" for user "user" gives 1500. An empty name, no login, or text that will not
	 * parse gives 0. So does a name with no "." after its last "-", because substring then throws.
	 */
	private void initTimeName() {
		try {
			if (StringUtils.hasText(selectName)) {
				if (selectName.contains("-")) {
					backDate = Long.parseLong(selectName.substring(selectName
							.lastIndexOf("-") + 1, selectName
							.lastIndexOf(".")));
				} else {
					UserDomain userDomain = InfoApplication.getLoginDomain();
					if (userDomain != null) {
						backDate = Long.parseLong(selectName.replace(
								userDomain.getUserName(), "").replace(".zip", ""));
					} else {
						backDate = 0L;
					}
				}
			} else {
				backDate = 0L;
			}
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			backDate = 0L;
			Log.e("Minfo.Log", "NumberFormatException e ", e);
		}
	}

	public long getBackDate() {
		return backDate;
	}

	public String getFullPath() {
		return fullPath;
	}

	public String getSelectName() {
		return selectName;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public void setSelectName(String selectName) {
		this.selectName = selectName;
		initTimeName();
	}
}
