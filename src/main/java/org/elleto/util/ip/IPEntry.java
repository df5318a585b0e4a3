package org.elleto.util.ip;

/**
 * IP地址信息 <br/>
 * -------------- <br/>
 * 1.开始IP地址 <br/>
 * 2.结束IP地址 <br/>
 * 3.国家 <br/>
 * 4.地区 <br/>
 */

public class IPEntry {
	public String beginIp;
	public String endIp;
	public String country;
	public String area;

	/**
	 * 构造函数
	 */
	public IPEntry() {
		// Every field starts as an empty string rather than null.
		beginIp = endIp = country = "";
		area = "";
	}
}
