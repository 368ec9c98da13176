/*
 * A location snapshot built from a reverse-geocode result. createLocDoain copies the address,
 * coordinates, semantic description and address detail into the fields. getShowAddress joins the
 * address with the description for display, and the coordinates can also be read through their
 * public fields.
 */
package com.velvador.minfo.domain;

import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

/**
 * 
 * @Description: 位置实体
 */
public class LocDomain {

	private String address;
	private ReverseGeoCodeResult.AddressComponent addressComponent;
	public double latitude;
	public double longitude;
	private String sematicDescription;

	/**
	 * reverseGeoCodeResult and its location must be non-null, because the coordinates are read
	 * straight from getLocation().
	 */
	public static LocDomain createLocDoain(ReverseGeoCodeResult reverseGeoCodeResult) {
		LocDomain addr = new LocDomain();
		addr.setAddress(reverseGeoCodeResult.getAddress());
		addr.setLatitude(reverseGeoCodeResult.getLocation().latitude);
		addr.setLongitude(reverseGeoCodeResult.getLocation().longitude);
		addr.setSematicDescription(reverseGeoCodeResult.getSematicDescription());
		addr.setAddressComponent(reverseGeoCodeResult.getAddressDetail());
		return addr;
	}

	public String getAddress() {
		return address;
	}

	public ReverseGeoCodeResult.AddressComponent getAddressComponent() {
		return addressComponent;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getSematicDescription() {
		return sematicDescription;
	}
	
	public String getShowAddress() {
		// Produces text like "Main St(near the park)"; a null part prints as "null".
		return address + "(" + sematicDescription + ")";
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAddressComponent(ReverseGeoCodeResult.AddressComponent addressComponent) {
		this.addressComponent = addressComponent;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setSematicDescription(String sematicDescription) {
		this.sematicDescription = sematicDescription;
	}

	@Override
	public String toString() {
		return "Addr latitude=" + latitude + " longitude=" + longitude + "\naddress=" + address
				+ " sematicDescription=" + sematicDescription;
	}

}
