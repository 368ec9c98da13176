/*
 * Stand-in for the map SDK's reverse geocoding result (not served by any registry): a plain
 * bean with the members LocDomain reads.
 */
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {

	private String address;
	private String sematicDescription;
	private Location location = new Location();
	private AddressComponent addressDetail = new AddressComponent();

	public String getAddress() {
		return address;
	}

	public String getSematicDescription() {
		return sematicDescription;
	}

	public Location getLocation() {
		return location;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	public static class Location {
		public double latitude;
		public double longitude;
	}

	public static class AddressComponent {
	}
}
