/*
 * Checks IP lookups by hand: it prints country and area for a fixed list of addresses, then
 * resolves one host name and looks up its address the same way.
 */
package org.elleto.util.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPTest {

	public static void main(String[] args) {
		IPSeeker seeker = IPSeeker.getInstance();
		String[] ips = { "58.20.43.13", "202.112.119.199", "211.112.120.130", "202.112.120.130", "206.112.120.130",
				"207.100.97.2", "203.112.120.130" };
		for (String ip : ips) {
			IPLocation location = seeker.getIPLocation(ip);
			System.out.println(location.getCountry() + ":" + location.getArea());
		}
		String sohu = "www.sohu.com";
		String ruc = "ruc.edu.cn";
		String sampleSite = "www.sample-site.example";
		String twitter = "www.twitter.com";
		String weifang = "www.weifang.gov.cn";
		try {
			// Only this host name is resolved. If resolution fails, the stack trace is printed and
			// main ends.
			InetAddress inetAddress = InetAddress.getByName(weifang);
			String ip = inetAddress.getHostAddress();
			System.out.println("IP==>>" + ip);
			IPLocation location = seeker.getIPLocation(ip);
			System.out.println(location.getCountry() + ":" + location.getArea());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}

}
