/*
 * Display strings for a bad IP database file and for an unknown country or area.
 */
package org.elleto.util.ip;

/**
 * 与显示相关的接口，包含了定义的关键字
 */
public interface Message {
	String bad_ip_file = "IP地址库文件错误";
	String unknown_country = "未知国家";
	String unknown_area = "未知地区";
}
