/*
 * Loads the address table once into a lazily built singleton and answers lookups by scanning its
 * ranges in file order; the first range holding the address wins.
 */
package org.elleto.util.ip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 根据IP地址查找所在的国家和地区。地址表是classpath中的 data/ip/ip.txt，
 * 每行一个地址段：开始IP 结束IP 国家 地区，以#开头的行是注释。
 */
public class IPSeeker implements Message {
	private static IPSeeker instance = null;

	/** null when the table can't be read */
	private List<IPEntry> entries;

	private IPSeeker() {
		// A missing resource leaves entries null, as does any read or parse error, so every lookup
		// then reports bad_ip_file.
		try (InputStream in = IPSeeker.class.getClassLoader().getResourceAsStream("data/ip/ip.txt")) {
			if (in == null) {
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			List<IPEntry> list = new ArrayList<IPEntry>();
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				// A limit of four fields lets the area keep its spaces; a line with fewer than
				// three fields throws, which leaves the whole table unread.
				String[] fields = line.split("\\s+", 4);
				IPEntry entry = new IPEntry();
				entry.beginIp = fields[0];
				entry.endIp = fields[1];
				entry.country = fields[2];
				entry.area = fields.length > 3 ? fields[3] : "";
				list.add(entry);
			}
			entries = list;
		} catch (IOException | RuntimeException e) {
			// entries stays null: the table can't be read
		}
	}

	/**
	 * Synchronized so that concurrent first calls build and read the table only once.
	 */
	public static synchronized IPSeeker getInstance() {
		if (instance == null) {
			instance = new IPSeeker();
		}
		return instance;
	}

	public IPLocation getIPLocation(String ip) {
		if (entries == null) {
			return new IPLocation(bad_ip_file, unknown_area);
		}
		// An address that doesn't parse becomes -1, which the address >= 0 check keeps from
		// matching any range, so it ends as unknown_country.
		long address = toLong(ip);
		for (IPEntry entry : entries) {
			if (address >= 0 && toLong(entry.beginIp) <= address && address <= toLong(entry.endIp)) {
				return new IPLocation(entry.country, entry.area);
			}
		}
		return new IPLocation(unknown_country, unknown_area);
	}

	/** The IPv4 address as a number, or -1 when it is none. */
	private static long toLong(String ip) {
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		for (String part : parts) {
			int n;
			try {
				n = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				return -1;
			}
			if (n < 0 || n > 255) {
				return -1;
			}
			value = value * 256 + n;
		}
		return value;
	}
}
