/*
 * Provides Apache HttpClient socket factories, one for plain HTTP and one for TLS, that can route
 * connections through a SOCKS proxy. Each factory is fixed to one proxy host and port at
 * construction. createSocket returns an unconnected SOCKS-routed socket when the host is non-null
 * and the port positive, and otherwise the parent's ordinary socket. connectSocket tries
 * connectViaProxy first; on IOException it falls back to a direct connection on a fresh parent
 * socket when a proxy is set and resumeOnProxyError is true, or else rethrows. The TLS factory
 * then layers TLS over whichever connection succeeded.
 */
package org.elleto.protocol.http.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * use proxy util
 *
 */
public class ProxyHelper {
  private static final Logger LOG = LoggerFactory.getLogger(ProxyHelper.class);

  public static class MyConnectionSocketFactory extends PlainConnectionSocketFactory {
    private String proxyHost = null;
    private int proxyPort = 0;
    private boolean resumeOnProxyError = true;

    public MyConnectionSocketFactory(String proxyHost, int proxyPort, boolean resumeOnProxyError) {
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
      this.resumeOnProxyError = resumeOnProxyError;
    }

    private boolean usingProxy() {
      return proxyHost != null && proxyPort > 0;
    }

    @Override
    public Socket createSocket(final HttpContext context) throws IOException {
      InetSocketAddress socksaddr = null;
      if (usingProxy()) {
        // The InetSocketAddress constructor tries to resolve the proxy host name here, and a port
        // above 65535 makes it throw IllegalArgumentException.
        socksaddr = new InetSocketAddress(proxyHost, proxyPort);
      }
      if (socksaddr == null) { // no proxy
        return super.createSocket(context);
      } else {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksaddr);
        System.out.println("Use proxy for HTTP: " + proxy);
        LOG.info("Use proxy for HTTP: " + proxy);
        // The returned socket is unconnected; the SOCKS handshake happens in connect, which passes
        // the target address to the proxy.
        return new Socket(proxy);
      }
    }

    private Socket connectViaProxy(final int timeout, final Socket socket, final HttpHost host, final InetSocketAddress remoteAddress,
        final InetSocketAddress localAddress, final HttpContext context) throws IOException {
      // A socket supplied by the caller is used as is, so it only goes through the proxy if it was
      // created that way.
      final Socket sock = (socket != null) ? socket : createSocket(context);
      if (localAddress != null) {
        sock.bind(localAddress);
      }
      try {
        sock.connect(remoteAddress, timeout);
      } catch (SocketTimeoutException ex) {
        // Rewrapped as HttpClient's ConnectTimeoutException carrying the target host and its
        // address, so a connect timeout stays distinguishable from other IO failures.
        throw new ConnectTimeoutException(ex, host, new InetAddress[] { remoteAddress.getAddress() });
      }
      return sock;
    }

    public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
        HttpContext context) throws IOException {
      Socket sock = null;
      try {
        sock = connectViaProxy(timeout, socket, host, remoteAddress, localAddress, context);

        if (proxyHost != null && !("127.0.0.1".equals(proxyHost) && proxyPort == 0)) {
          LOG.error("\n\n\t==> PROXY OK: " + proxyHost + ":" + proxyPort + "\n\n");
        }
        return sock;
      } catch (IOException e) {
        LOG.error("\n\n\t==> PROXY ERROR: " + proxyHost + ":" + proxyPort + "\n\n", e);
        e.printStackTrace();

        try {
          if (sock != null) {
            sock.close();
          }
        } catch (IOException e2) {
          e2.printStackTrace();
        }

        // A proxy failure with resumeOnProxyError falls through to the direct attempt below;
        // without it, or when no proxy was configured (the failure was already a direct connect),
        // the exception is rethrown.
        if (usingProxy()) {
          if (resumeOnProxyError) {
            LOG.error("创建到代理服务器的连接失败 ==> " + proxyHost + ":" + proxyPort);
            LOG.error("尝试直接连接目标地址");
          } else {
            LOG.error("创建到代理服务器的连接失败 ==> " + proxyHost + ":" + proxyPort);
            e.printStackTrace();
            throw e;
          }
        } else {
          e.printStackTrace();
          throw e;
        }
      }

      // 代理连接失败，改为直接连接目标地址
      Socket direct = super.createSocket(context);
      // The retry takes a new socket from the parent factory, which bypasses this class's
      // createSocket and so never uses the proxy; a socket the caller passed in is not reused.
      if (localAddress != null) {
        direct.bind(localAddress);
      }

      try {
        // The fallback uses the same timeout, so with 5000 ms a failed proxy attempt plus the
        // direct attempt can take about 10 s of connect waiting.
        direct.connect(remoteAddress, timeout);
        return direct;
      } catch (IOException e2) {
        try {
          direct.close();
        } catch (IOException e3) {
        }
        e2.printStackTrace();
        throw e2;
      }
    }
  }

  public static class MySSLConnectionSocketFactory extends SSLConnectionSocketFactory {
    private String proxyHost = null;
    private int proxyPort = 0;
    private boolean resumeOnProxyError = true;

    public MySSLConnectionSocketFactory(SSLContext sslContext, String proxyHost, int proxyPort, boolean resumeOnProxyError) {
      // Restricts the TLS protocols to 1.2 and 1.3; null cipher suites leave the socket's defaults
      // in place, and host names are checked with the default verifier.
      super(sslContext, new String[] { "TLSv1.2", "TLSv1.3" }, null, getDefaultHostnameVerifier());
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
      this.resumeOnProxyError = resumeOnProxyError;
    }

    private boolean usingProxy() {
      return proxyHost != null && proxyPort > 0;
    }

    @Override
    public Socket createSocket(final HttpContext context) throws IOException {
      if (!usingProxy()) {
        return super.createSocket(context);
      } else {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort));
        System.out.println("Use proxy for HTTPS: " + proxy);
        LOG.info("Use proxy for HTTPS: " + proxy);
        return new Socket(proxy);
      }
    }

    private Socket connectViaProxy(final int timeout, final Socket socket, final HttpHost host, final InetSocketAddress remoteAddress,
        final InetSocketAddress localAddress, final HttpContext context) throws IOException {
      // Both checks throw IllegalArgumentException before any socket is created.
      Args.notNull(host, "HTTP host");
      Args.notNull(remoteAddress, "Remote address");
      final Socket sock = (socket != null) ? socket : createSocket(context);
      if (localAddress != null) {
        sock.bind(localAddress);
      }
      try {
        // Only fills in a read timeout when none is set, so with timeout 3000 and SO_TIMEOUT 0,
        // the handshake and later reads fail after 3000 ms of silence; an existing non-zero
        // SO_TIMEOUT is kept.
        if (timeout > 0 && sock.getSoTimeout() == 0) {
          sock.setSoTimeout(timeout);
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("Connecting socket to " + remoteAddress + " with timeout " + timeout);
        }
        sock.connect(remoteAddress, timeout);
      } catch (final IOException ex) {
        // Unlike the plain factory, a failed connect closes the socket here before rethrowing.
        try {
          sock.close();
        } catch (final IOException ignore) {
        }
        throw ex;
      }

      // Setup SSL layering if necessary
      if (sock instanceof SSLSocket) {
        final SSLSocket sslsock = (SSLSocket) sock;
        LOG.debug("Starting handshake");
        // A socket that is already an SSLSocket only needs its handshake.
        sslsock.startHandshake();
        return sock;
      } else {
        // Layers TLS over the connected socket using the target's host name and port, so through a
        // proxy TLS runs end to end to the target.
        return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
      }
    }

    public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
        HttpContext context) throws IOException {
      Socket sock = null;
      try {
        sock = connectViaProxy(timeout, socket, host, remoteAddress, localAddress, context);

        if (proxyHost != null && !("127.0.0.1".equals(proxyHost) && proxyPort == 0)) {
          LOG.error("\n\n\t==> PROXY OK: " + proxyHost + ":" + proxyPort + "\n\n");
        }
        return sock;
      } catch (IOException e) {
        LOG.error("\n\n\t==> PROXY ERROR: " + proxyHost + ":" + proxyPort + "\n\n", e);
        e.printStackTrace();

        try {
          if (sock != null) {
            sock.close();
          }
        } catch (IOException e2) {
          e2.printStackTrace();
        }

        // Same fallback rule as the plain factory.
        if (usingProxy()) {
          if (resumeOnProxyError) {
            LOG.error("创建到代理服务器的连接失败 ==> " + proxyHost + ":" + proxyPort);
            LOG.error("尝试直接连接目标地址");
          } else {
            LOG.error("创建到代理服务器的连接失败 ==> " + proxyHost + ":" + proxyPort);
            e.printStackTrace();
            throw e;
          }
        } else {
          e.printStackTrace();
          throw e;
        }
      }

      // 代理连接失败，改为直接连接目标地址
      Socket direct = super.createSocket(context);
      // A fresh parent socket, not routed through the proxy.
      if (localAddress != null) {
        direct.bind(localAddress);
      }

      try {
        if (timeout > 0 && direct.getSoTimeout() == 0) {
          direct.setSoTimeout(timeout);
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("Connecting socket to " + remoteAddress + " with timeout " + timeout);
        }
        // Connects with the same timeout as the failed proxy attempt and closes the socket if this
        // fails too.
        direct.connect(remoteAddress, timeout);
      } catch (final IOException ex) {
        try {
          direct.close();
        } catch (final IOException ignore) {
        }
        throw ex;
      }

      // Setup SSL layering if necessary
      if (direct instanceof SSLSocket) {
        final SSLSocket sslsock = (SSLSocket) direct;
        LOG.debug("Starting handshake");
        sslsock.startHandshake();
        return direct;
      } else {
        // TLS is layered over the direct connection exactly as in connectViaProxy.
        return createLayeredSocket(direct, host.getHostName(), remoteAddress.getPort(), context);
      }
    }
  }
}
