/*
 * Describes one property: a name, a DataTypeEnum type defaulting to TEXT, and optional
 * comma-separated selections, plus pending newPropertyName and newDataType values. It travels
 * between Android components through CREATOR and writeToParcel, and toJsonObject turns it into
 * JSON. Both forms carry only the name, type and selections. The pending fields and any uuid given
 * to the superclass are not written, so a parcel round trip comes back without them.
 */
package com.velvador.minfo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyDomain extends Domain implements Parcelable {
	public static final Creator<PropertyDomain> CREATOR = new Creator<PropertyDomain>() {

		@Override
		public PropertyDomain createFromParcel(Parcel source) {
			return new PropertyDomain(source);
		}

		@Override
		public PropertyDomain[] newArray(int size) {
			return new PropertyDomain[size];
		}
	};
	private String propertyName;
	private String newPropertyName;
	private String selections;
	private DataTypeEnum dataType = DataTypeEnum.TEXT;
	private DataTypeEnum newDataType;

	public PropertyDomain(Parcel source) {
		propertyName = source.readString();
		// Reads must follow writeToParcel's order: name, type, selections. valueOf throws for a
		// type name that DataTypeEnum does not define.
		dataType = DataTypeEnum.valueOf(source.readString());
		selections = source.readString();
	}

	public PropertyDomain(String propertyName, DataTypeEnum type) {
		this.propertyName = propertyName;
		this.dataType = type;
	}

	public PropertyDomain(String propertyName, DataTypeEnum type, String selects) {
		this.propertyName = propertyName;
		this.dataType = type;
		this.selections = selects;
	}

	public PropertyDomain(String uuid, String propertyName, DataTypeEnum type) {
		super(uuid);
		this.propertyName = propertyName;
		this.dataType = type;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * @return the dataType
	 */
	public DataTypeEnum getDataType() {
		return dataType;
	}

	public DataTypeEnum getNewDataType() {
		return newDataType;
	}

	public String getNewPropertyName() {
		return newPropertyName;
	}

	/**
	 * @return the propertyName
	 */
	public String getPropertyName() {
		return propertyName;
	}

	public List<String> getSelectionList() {
		if (selections == null) {
			return null;
		}
		// selections are stored comma-separated
		String[] selectionArray = selections.split(",");
		return new ArrayList<String>(Arrays.asList(selectionArray));
	}

	public String getSelections() {
		return selections;
	}

	/**
	 * @param dataType
	 *            the dataType to set
	 */
	public void setDataType(DataTypeEnum dataType) {
		this.dataType = dataType;
	}

	public void setNewDataType(DataTypeEnum newDataType) {
		this.newDataType = newDataType;
	}

	public void setNewPropertyName(String newPropertyName) {
		this.newPropertyName = newPropertyName;
	}

	/**
	 * @param propertyName
	 *            the propertyName to set
	 */
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setSelections(String selections) {
		this.selections = selections;
	}

	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("propertyName", propertyName);
			// JSON stores dataType.getName(), while the parcel stores name(); these are separate
			// methods of DataTypeEnum. A null selections makes put drop that key instead of
			// storing null.
			jsonObject.put("dataType", dataType.getName());
			jsonObject.put("selections", selections);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(propertyName);
		dest.writeString(dataType.name());
		dest.writeString(selections);
	}

}
