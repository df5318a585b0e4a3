/*
 * Holds the country and area found for one IP address, fixed at construction.
 */
package org.elleto.util.ip;

/**
 * 一个IP地址所在的国家和地区
 */
public class IPLocation {
	private String country;
	private String area;

	public IPLocation(String country, String area) {
		this.country = country;
		this.area = area;
	}

	public String getCountry() {
		return country;
	}

	public String getArea() {
		return area;
	}
}
