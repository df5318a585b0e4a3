/*
 * Keeps one process-wide queue of proxy endpoints with expiry timestamps and hands them out in
 * rotation. addProxy appends to the tail; take removes entries from the head, drops expired ones,
 * and puts the first live one back at the tail before returning its address. Expired entries still
 * count in size until take reaches them.
 */
package org.elleto.protocol.http;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 代理池ip
 */
@Deprecated
public class ProxyIpPool {
  public static class ProxyIp {
    public final String host;

    public final int port;

    /**
     * 过期时间戳
     */
    public final long expiredMillis;

    public ProxyIp(String host, int port, long expiredMillis) {
      this.host = host;
      this.port = port;
      this.expiredMillis = expiredMillis;
    }

    public boolean isExpired() {
      return System.currentTimeMillis() > expiredMillis;
    }
  }

  private static BlockingQueue<ProxyIp> ips = new LinkedBlockingQueue<>();

  /**
   * 向代理池添加一个ip
   */
  public static void addProxy(String host, int port, long expiredMillis) {
    ips.add(new ProxyIp(host, port, expiredMillis));
  }

  /**
   * 获取代理池中还有多少代理ip
   */
  public static int size() {
    return ips.size();
  }

  /**
   * 从代理池中获得一个代理ip，
   * 代理池中当代理ip过期后自动从池中剔除
   */
  public static InetSocketAddress take() {
    try {
      ProxyIp ip = null;
      while (true) {
        // poll does not wait, so a pool emptied by another thread gives null here.
        ip = ips.poll(0, TimeUnit.MILLISECONDS);
        if (ip == null) {
          return null;
        }
        if (ip.isExpired()) {
          continue;
        }
        // Re-adding at the tail gives round robin: with live A then B queued, take returns A, then
        // B, then A again.
        ips.add(ip);
        return new InetSocketAddress(ip.host, ip.port);
      }
    } catch (InterruptedException e) {
      return null;
    }
  }
}
