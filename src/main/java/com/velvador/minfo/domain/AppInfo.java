/*
 * Models a user-defined record type with a name, a description, an icon path and a list of
 * PropertyDomain columns, plus an optional renamed version for schema changes. The column list and
 * jsonString hold the same data in two forms: getPropertyJsonArray writes the list into
 * jsonString, and jsonString2List rebuilds the list from it. Only jsonString crosses a Parcel, so
 * a received instance has no list until one of those rebuilds it. toCreateSql and createNewOldSql
 * turn the columns into SQLite statements with quoted identifiers.
 */
package com.velvador.minfo.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velvador.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends Domain implements Parcelable {

	/**
	 * Rebuilds instances through the Parcel constructor, which must read fields in the order
	 * writeToParcel wrote them.
	 */
	public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {

		@Override
		public AppInfo createFromParcel(Parcel inSource) {
			return new AppInfo(inSource);
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};
	
	private String appName;
	private String appDes;
	private String excelContents;
	private List<Domain> propertyDomainList;
	private String newAppName;
	private List<Domain> newPropertyDomainList;
	/**
	 * 是否需要访问权限
	 */
	private boolean accessChecked = false;
	/**
	 * 
	 * 属性域对象json化之后的数据
	 */
	private String jsonString;
	/** 图标路径*/
	private String iconPath;
	
	

	/**
	 * Reads appName, appDes, iconPath, jsonString, uuid, the flag as 1 or 0, then the timestamp.
	 * The implicit Domain() call generates a UUID, which setUuid then replaces.
	 */
	public AppInfo(Parcel inSource) {
		this.appName = inSource.readString();
		this.appDes = inSource.readString();
		this.iconPath = inSource.readString();
		this.jsonString = inSource.readString();
		setUuid(inSource.readString());
		this.accessChecked = inSource.readInt() == 1;
		setTimeStanp(inSource.readLong());
	}

	public AppInfo(String appName, String appDes, String iconPath) {
		super();
		this.appName = appName;
		this.appDes = appDes;
		this.iconPath = iconPath;
	}

	public AppInfo(String appName, List<Domain> propertyDomainList,
			String iconPath) {
		super();
		this.appName = appName;
		this.appDes = "";
		this.propertyDomainList = propertyDomainList;
		this.iconPath = iconPath;
	}
	
	public AppInfo() {
	}

	public void addPropertyDomain(Domain domain){
		if (propertyDomainList == null) {
			propertyDomainList = new ArrayList<Domain>();
		}
		propertyDomainList.add(domain);
	}

	/**
	 * Builds an INSERT ... SELECT that copies rows into the newAppName table. For example, new
	 * name Books with properties title and author and old table T gives insert into "Books" select
	 * _uuid, timestanp, "title", "author" from "T". The trailing comma is cut off, and a null or
	 * empty new list returns "". getNewAppTable renames these same objects, so the selected names
	 * depend on whether it ran first.
	 */
	public String createNewOldSql(String oldTableName) {
		StringBuilder sb = new StringBuilder("insert into " + quoteIdentifier(newAppName) + " select _uuid, timestanp,");
		if(StringUtils.hasChildren(newPropertyDomainList)){
			for (Domain domain : newPropertyDomainList) {
				sb.append(" "  + quoteIdentifier(((PropertyDomain) domain).getPropertyName()) + ",");
			}
			CharSequence subSequence = sb.subSequence(0, sb.length() - 1);
			return subSequence +   " from " + quoteIdentifier(oldTableName);
		}else{
			return "";
		}
	}

	/**
	 * Wraps a name in double quotes and doubles any inner quotes, so my"tab becomes "my""tab"; a
	 * null name becomes "null".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @return the appDes
	 */
	public String getAppDes() {
		return appDes;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @return the excelContents
	 */
	public String getExcelContents() {
		return excelContents;
	}

	/**
	 * @return the iconPath
	 */
	public String getIconPath() {
		return iconPath;
	}

	/**
	 * @return the jsonString
	 */
	public String getJsonString() {
		return jsonString;
	}

	/**
	 * @return the newAppName
	 */
	public String getNewAppName() {
		return newAppName;
	}

	/**
	 * The copy shares newPropertyDomainList, so setNewPropertyName renames and retypes the same
	 * PropertyDomain objects that this instance holds.
	 */
	public AppInfo getNewAppTable() {
		AppInfo appInfo = new AppInfo(newAppName, getNewPropertyDomainList(), getIconPath());
		appInfo.setNewPropertyDomainList(getNewPropertyDomainList());
		appInfo.setAppDes(getAppDes());
		appInfo.setNewPropertyName();
		return appInfo;
	}
	
	
	/**
	 * @return the newPropertyDomainList
	 */
	public List<Domain> getNewPropertyDomainList() {
		return newPropertyDomainList;
	}

	public PropertyDomain getPropertyDomain8Name(String propertyName){
		// A null or empty list is first rebuilt from jsonString. propertyName must not be null,
		// and the method returns null when no column matches.
		if (!StringUtils.hasChildren(propertyDomainList)) {
			jsonString2List();
		}
		
		for (Domain domain : propertyDomainList) {
			PropertyDomain pd = (PropertyDomain) domain;
			if (propertyName.equals(pd.getPropertyName())) {
				return pd;
			}
		}
		return null;
	}
	
	public void setPropertyDomainList(String jsonInfo) {

	}
	/**
	 * @return the propertyDomainList
	 */
	public List<Domain> getPropertyDomainList() {
		return propertyDomainList;
	}

	public String getPropertyJsonArray() {
		JSONArray jsonArray = new JSONArray();
		if (StringUtils.hasChildren(propertyDomainList)) {
			for (Domain domain : propertyDomainList) {
				JSONObject jsonObject = ((PropertyDomain) domain).toJsonObject();
				jsonArray.put(jsonObject);
			}
		}
		// Also caches the result in jsonString; with no columns the result is [].
		jsonString = jsonArray.toString();
		return jsonString;
	}

	/**
	 * @return the accessChecked
	 */
	public boolean isAccessChecked() {
		return accessChecked;
	}

	public void jsonString2List() {
		if (propertyDomainList == null) {
			propertyDomainList = new ArrayList<Domain>();
		} else {
			propertyDomainList.clear();
		}
		Log.i("Minfo.Log", "infoUid5=" + jsonString);
		try {
			// Each element needs propertyName and dataType, while selections is optional. dataType
			// is matched by DataTypeEnum label and becomes null if the label is unknown. On a JSON
			// error, the columns parsed so far are kept.
			JSONArray jArray = new JSONArray(jsonString);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jobject = jArray.getJSONObject(i);
				PropertyDomain pDomain = new PropertyDomain(jobject.getString("propertyName"), DataTypeEnum.getDataTypeByName(jobject.getString("dataType")));
				if (jobject.has("selections")) {
					pDomain.setSelections(jobject.getString("selections"));
				}
				propertyDomainList.add(pDomain);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param accessChecked the accessChecked to set
	 */
	public void setAccessChecked(boolean accessChecked) {
		this.accessChecked = accessChecked;
	}

	/**
	 * @param appDes the appDes to set
	 */
	public void setAppDes(String appDes) {
		this.appDes = appDes;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @param excelContents the excelContents to set
	 */
	public void setExcelContents(String excelContents) {
		this.excelContents = excelContents;
	}

	/**
	 * @param iconPath the iconPath to set
	 */
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * @param jsonString the jsonString to set
	 */
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * @param newAppName the newAppName to set
	 */
	public void setNewAppName(String newAppName) {
		this.newAppName = newAppName;
	}

	/**
	 * @param newPropertyDomainList the newPropertyDomainList to set
	 */
	public void setNewPropertyDomainList(List<Domain> newPropertyDomainList) {
		this.newPropertyDomainList = newPropertyDomainList;
	}

	public void setNewPropertyName() {
		// Each new column takes its new name when that name has text, and its new data type when
		// one is set; otherwise it keeps the current values.
		if (StringUtils.hasChildren(newPropertyDomainList)) {
			for (Domain data : newPropertyDomainList) {
				PropertyDomain pd = (PropertyDomain) data;
				pd.setPropertyName(StringUtils.hasText(pd.getNewPropertyName())?pd.getNewPropertyName():pd.getPropertyName());
				pd.setDataType(pd.getNewDataType()!=null?pd.getNewDataType():pd.getDataType());
			}
		}
	}
	
	/**
	 * @param propertyDomainList the propertyDomainList to set
	 */
	public void setPropertyDomainList(List<Domain> propertyDomainList) {
		this.propertyDomainList = propertyDomainList;
	}

	/**
	 * Every column is typed char. For example, Books with title and author gives create table
	 * "Books" (_uuid char not null, timestanp long not null, "title" char,"author" char); with no
	 * columns the result is "".
	 */
	public String toCreateSql() {
		String createSql = "";
		if (StringUtils.hasChildren(propertyDomainList)) {
			StringBuilder sb = new StringBuilder("create table " + quoteIdentifier(appName) + " (_uuid char not null, timestanp long not null, ");
			for (Domain data : propertyDomainList) {
				PropertyDomain pd = (PropertyDomain) data;
				sb.append(quoteIdentifier(pd.getPropertyName()) + " char,");
			}
			CharSequence subSequence = sb.subSequence(0, sb.length() - 1);
			createSql = subSequence +   ");";
		}
		return createSql;
	}

	@Override
	public void writeToParcel(Parcel inTarget, int flags) {
		// The column list itself is not written, only jsonString, so jsonString must already
		// reflect the list, for example after getPropertyJsonArray.
		inTarget.writeString(appName);
		inTarget.writeString(appDes);
		inTarget.writeString(iconPath);
		inTarget.writeString(jsonString);
		inTarget.writeString(getUuid());
		inTarget.writeInt(accessChecked ? 1 : 0);
		inTarget.writeLong(getTimeStanp());
	}
}
