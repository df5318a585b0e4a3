/*
 * Fetches web pages and response headers over HTTP and HTTPS through one pooled Apache HttpClient
 * that each instance builds in its constructor from a Configuration. Proxy fields are filled in
 * before the client is built, because building it reads them: SOCKS settings go to the connection
 * manager's socket factories, and an HTTP proxy goes into the shared RequestConfig. Every request
 * gets a fresh cookie store, a retry handler, a custom redirect strategy and an interceptor that
 * wraps gzip or deflate bodies for decoding. execute turns each outcome into a UrlResponse with a
 * code, a size-capped body and the final URL, and getFollowedUrl builds on it to resolve jump
 * links.
 */
package org.elleto.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;
import org.elleto.conf.Configuration;
import org.elleto.protocol.http.client.HttpClientHelper;
import org.elleto.protocol.http.client.ProxyHelper;
import org.elleto.protocol.http.client.SmartRedirectStrategy;
import org.elleto.protocol.metadata.Metadata;
import org.elleto.util.BlankUtils;
import org.elleto.util.StringUtils;
import org.elleto.util.html.HtmlUtils;

/**
 * Each instance owns one CloseableHttpClient and its connection pool; fetch shows the teardown,
 * closing httpclient in a finally block once its single request is done.
 */
public class HttpClientAgent {

    /**
     * Values for the proxyType argument of the five-argument constructor, compared ignoring case,
     * so SOCKS or Http also match.
     */
    public static final String PROXY_HTTP = "http";
    public static final String PROXY_SOCKS = "socks";
    /**
     * Sent as the User-Agent header unless the configuration sets http.user.agent.
     */
    public static final String Default_User_Agent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/52.0.2743.116 Chrome/52.0.2743.116 Safari/537.36";
    /**
     * 1024 * 1024 = 1,048,576 bytes; execute stops copying a body once its running count reaches
     * this.
     */
    public static final long Max_Download_Size = 1024 * 1024L; // 最大下载页面的大小

    static {
        // Runs once when the class loads, before any client exists: the wire and header loggers of
        // java.util.logging go to FINEST, and system properties pick the commons-logging simple
        // logger at ERROR for the HttpClient loggers; system properties are visible to all code in
        // the JVM.
        Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
        Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "ERROR");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "ERROR");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "ERROR");
    }

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(HttpClientAgent.class);

    /**
     * Used when http.socket.timeout is absent; getConfigMessage reports the same default.
     */
    private static final int Read_Timeout = 5 * 1000; // 5s, 从打开一个已经建立的连接到读取网络资源的超时间隔
    /**
     * Default for both http.connection.timeout and http.connection.request.timeout, the latter
     * being the wait for a pooled connection.
     */
    private static final int Connection_Timeout = 5 * 1000; //5s, 从连接池建立tcp连接到真正连接成功的超时时间
    private static final int Max_Total_Connections = 500;
    private static final int Max_Route_Connections = 50;


    /**
     * Built once per instance by getHttpClient; every request method and fetch go through it.
     */
    private CloseableHttpClient httpclient = null;
    private Configuration conf = null;
    /**
     * SOCKS endpoint handed to both socket factories in createConnectionManager; execute also
     * checks socksProxyHost to classify socket errors as proxy errors.
     */
    private String socksProxyHost = null;
    private int socksProxyPort = 0;
    /**
     * HTTP proxy endpoint; createGlobalRequestConfig applies it only when the host is non-null and
     * the port non-zero.
     */
    private String httpProxyHost = null;
    private int httpProxyPort = 0;
    /**
     * Passed unchanged to the socket factories; it defaults to true both here and for the
     * proxy.resumeOnError key.
     */
    private boolean resumeOnProxyError = true;
    private PoolingHttpClientConnectionManager connectionManager;
    /**
     * Shared base for per-request configs: getHeaders and execute copy it with RequestConfig.copy
     * and override single settings, so timeouts and any HTTP proxy carry over.
     */
    private RequestConfig globalRequestConfig;


    /**
     * Uses a freshly created Configuration; each key it lacks falls back to the default given in
     * this class.
     */
    public HttpClientAgent() {
        this(new Configuration());
    }

    /**
     * All proxy settings are read before getHttpClient, because building the connection manager
     * and request config reads these fields; reversing the order would build a client with no
     * proxy.
     */
    public HttpClientAgent(Configuration conf) {
        this.globalRequestConfig = null;
        this.conf = conf;
        this.socksProxyHost = conf.get("socks.proxy.host", null);
        this.socksProxyPort = conf.getInt("socks.proxy.port", 0);
        this.httpProxyHost = conf.get("http.proxy.host", null);
        this.httpProxyPort = conf.getInt("http.proxy.port", 0);
        this.resumeOnProxyError = conf.getBoolean("proxy.resumeOnError", true);
        if (httpclient == null) {
            httpclient = getHttpClient(conf);
        }
    }

    /**
     * One proxy endpoint whose kind comes from proxyType: socks fills the SOCKS fields, http fills
     * the HTTP proxy fields from the same two arguments, and any other value is only logged,
     * leaving both unset so the client connects directly.
     */
    public HttpClientAgent(Configuration conf, String socksProxyHost, int socksProxyPort, String proxyType, boolean resumeOnProxyError) {
        this.conf = conf;

        if (PROXY_SOCKS.equalsIgnoreCase(proxyType)) {
            this.socksProxyHost = socksProxyHost;
            this.socksProxyPort = socksProxyPort;
        } else if (PROXY_HTTP.equalsIgnoreCase(proxyType)) {
            this.httpProxyHost = socksProxyHost;
            this.httpProxyPort = socksProxyPort;
        } else {
            LOG.error("Not supported proxy type ==> " + proxyType);
        }

        this.resumeOnProxyError = resumeOnProxyError;

        if (httpclient == null) {
            httpclient = getHttpClient(conf);
        }
    }

    /**
     * Timeouts default to 5000 ms, redirects are on and at most 3 hops are followed;
     * getConfigMessage prints the same keys and defaults, so both must change together.
     */
    private RequestConfig createGlobalRequestConfig(Configuration conf) {
        // setCookieSpec设置来自Set-Cookie Response Header的cookie的解析策略
        // setConnectionRequestTimeout 从连接池获取连接的timeout
        // setSocketTimeout 从打开一个已经建立的连接到读取网络资源的超时间隔
        // setConnectTimeout 从连接池建立tcp连接到真正连接成功的超时时间
        RequestConfig.Builder builder = RequestConfig
                .custom()
                .setCookieSpec(CookieSpecs.DEFAULT)
                .setConnectionRequestTimeout(conf.getInt("http.connection.request.timeout", Connection_Timeout))
                .setSocketTimeout(conf.getInt("http.socket.timeout", Read_Timeout))
                .setConnectTimeout(conf.getInt("http.connection.timeout", Connection_Timeout))
                .setRedirectsEnabled(conf.getBoolean("http.redirects.enabled", true)) // 是否允许重定向.
                .setRelativeRedirectsAllowed(conf.getBoolean("http.relative.redirects.allowed", true))  // 相对URI是否能被自动重定向.
                .setCircularRedirectsAllowed(conf.getBoolean("http.circular.redirects.enabled", true)) // 是否允许循环重定向
                .setMaxRedirects(conf.getInt("http.max.redirects", 3));  // 最大重定向次数
        // The proxy notice is logged at error level so it shows even when lower levels are
        // filtered; it is not a failure.
        if (httpProxyHost != null && httpProxyPort != 0) {
            LOG.error(
                    "\n\n\t==> HTTP PROXY: " + this.httpProxyHost + ":" + this.httpProxyPort + "\n\n"
            );
            return builder.setProxy(new HttpHost(this.httpProxyHost, this.httpProxyPort)).build();
        } else {
            return builder.build();
        }
    }

    /**
     * Both helpers read the proxy fields, and globalRequestConfig must be stored here because
     * every later request copies it.
     */
    private CloseableHttpClient getHttpClient(Configuration conf) {
        this.connectionManager = createConnectionManager();
        this.globalRequestConfig = createGlobalRequestConfig(conf);

        return HttpClients.custom()
                .setUserAgent(conf.get("http.user.agent", Default_User_Agent))
                .setDefaultRequestConfig(this.globalRequestConfig)
                .setConnectionManager(this.connectionManager)
                .setRetryHandler(createRetryHandler())
                // 自定义的重定向策略
                .setRedirectStrategy(new SmartRedirectStrategy())
                .addInterceptorLast(createResponseInterceptor())
                .build();
    }


    /**
     * Allows at most one retry: executionCount is 1 after the first failure, so a request without
     * a body is resent once, and at 2 it is given up. An empty server response, a failed TLS
     * handshake or a request carrying a body is never retried.
     */
    private HttpRequestRetryHandler createRetryHandler() {
        return new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                if (executionCount >= 2) {
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    return false;
                }
                if (exception instanceof SSLHandshakeException) {
                    return false;
                }
                HttpRequest request = (HttpRequest)
                        context.getAttribute(HttpCoreContext.HTTP_REQUEST);
                // Anything that does not enclose an entity counts as idempotent; the GET and HEAD
                // requests sent by this class fall on that side.
                boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
                if (idempotent) {
                    return true;
                }
                return false;
            }
        };
    }

    // 使用 HttpResponseInterceptor 对返回的body进行自动解压
    private HttpResponseInterceptor createResponseInterceptor() {
        // Only the first recognised token in Content-Encoding takes effect: gzip or x-gzip selects
        // the gzip wrapper, deflate selects the inflater wrapper, and the method returns at once.
        // Names compare ignoring case and unknown tokens are skipped.
        return new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                // With no entity there is nothing to decode, so the response is left as it is.
                if (entity == null) {
                    return;
                }

                Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) {
                    HeaderElement[] codecs = contentEncoding.getElements();

                    for (int i = 0; i < codecs.length; ++i) {
                        if (codecs[i].getName().equalsIgnoreCase("gzip") || codecs[i].getName().equalsIgnoreCase("x-gzip")) {
                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }

                        if (codecs[i].getName().equalsIgnoreCase("deflate")) {
                            response.setEntity(new InflaterDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        };
    }

    /**
     * Built from the JVM's default SSL settings, so certificate trust follows the platform trust
     * store and its javax.net.ssl system properties.
     */
    private SSLContext createSSLContext() {
        return SSLContexts.createSystemDefault();
    }

    private PoolingHttpClientConnectionManager createConnectionManager() {
        SSLContext sslcontext = createSSLContext();
        // Maps the http and https schemes to socket factories that receive the SOCKS endpoint and
        // resumeOnProxyError; when no SOCKS proxy is configured they get a null host and port 0.
        Registry<ConnectionSocketFactory> socketFactoryRegistry =
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", new ProxyHelper.MyConnectionSocketFactory(socksProxyHost, socksProxyPort, resumeOnProxyError))
                        .register("https", new ProxyHelper.MySSLConnectionSocketFactory(sslcontext, socksProxyHost, socksProxyPort, resumeOnProxyError))
                        .build();
        return new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    }

    /**
     * One-shot GET through a throwaway agent: the client is closed in finally, so its pool is
     * freed even when execute or decoding throws. The URL serves as its own referer, and the body
     * is decoded with response.getEncoding before HtmlUtils.convertHtmlCode.
     */
    public static String fetch(String url) throws Exception {
        HttpClientAgent agent = new HttpClientAgent(new Configuration());
        try {
            UrlResponse response = agent.execute(url);
            return HtmlUtils.convertHtmlCode(new String(response.getContent(), response.getEncoding()));
        } finally {
            agent.httpclient.close();
        }
    }

    // 提取页面中 URL='...' 形式的跳转地址
    private static Pattern jumpExtractorPattern = Pattern.compile("URL=['|\"](http[s]?://[^'|^\"]+)['|\"]");

    /**
     * 传入一个链接，返回目标链接；如果发生异常将始终返回原链接
     * 通过连接进行HTTP请求，若有跳转，则返回目标链接
     * 如果跳转页面是JS跳转，则提取JS跳转链接，这样返回目标链接始终是非跳转链接
     *
     * @param jumpingUrl 可能是跳转链接
     * @param delay      防止请求过快
     */
    public String getFollowedUrl(String jumpingUrl, int delay) {
        // Sends no referer and falls back to the jumping URL itself when nothing better is found.
        return getFollowedUrl(jumpingUrl, null, jumpingUrl, delay);
    }

    /**
     * The delay defaults to 1000 ms.
     */
    public String getFollowedUrl(String jumpingUrl, String refer, String defaultUrl) {
        return getFollowedUrl(jumpingUrl, refer, defaultUrl, 1 * 1000); //default delay 1s
    }

    /**
     * Sleeps first, then fetches with refer. When no distinct followed URL comes back, the HTML is
     * searched with jumpExtractorPattern: a case-sensitive URL= followed by a single quote, pipe
     * or double quote and an http or https address, taken up to the next quote, pipe or caret. A
     * negative delay makes Thread.sleep throw, and that, like any failure, returns defaultUrl.
     */
    public String getFollowedUrl(String jumpingUrl, String refer, String defaultUrl, int delay) {
        try {
            Thread.sleep(delay);
            UrlResponse response = execute(jumpingUrl, refer);
            String followedUrl = response.getFollowedUrl();

            // A followed URL equal to the requested one, ignoring case, counts as no jump, the
            // same as a null or empty one.
            if (followedUrl == null
                    || followedUrl.isEmpty()
                    || followedUrl.equalsIgnoreCase(jumpingUrl)) {
                //此时可能是backtrack网页
                String html = response.getHtmlSource();
                Matcher matcher = jumpExtractorPattern.matcher(html);
                // Only the first match in the page is used.
                if (matcher.find()) {
                    followedUrl = matcher.group(1);
                }
            }
            if (followedUrl == null || followedUrl.isEmpty()) {
                return defaultUrl;
            }
            return followedUrl;
        } catch (Exception e) {
            LOG.warn("Use defaultUrl for followedUrl, jumpingUrl is {}", jumpingUrl);
            return defaultUrl;
        }
    }


    /**
     * Reports the effective request settings by reading the same keys and defaults as
     * createGlobalRequestConfig; proxy settings are not included.
     */
    public static String getConfigMessage(Configuration conf) {
        StringBuilder sb = new StringBuilder("");
        sb.append("\tConnectionRequestTimeout = \t").append(conf.getInt("http.connection.request.timeout", Connection_Timeout))
                .append("\n\tSocketTimeout = \t").append(conf.getInt("http.socket.timeout", Read_Timeout))
                .append("\n\tConnectTimeout = \t").append(conf.getInt("http.connection.timeout", Connection_Timeout))
                .append("\n\tRedirectsEnabled = \t").append(conf.getBoolean("http.redirects.enabled", true))
                .append("\n\tRelativeRedirectsAllowed = \t").append(conf.getBoolean("http.relative.redirects.allowed", true))
                .append("\n\tCircularRedirectsAllowed = \t").append(conf.getBoolean("http.circular.redirects.enabled", true))
                .append("\n\tMaxRedirects = \t").append(conf.getInt("http.max.redirects", 3));
        return sb.toString();
    }

    /**
     * Each call gets a new cookie store, so cookies set during one request and its redirects are
     * not sent with later calls.
     */
    private HttpClientContext createHttpClientContext() {
        HttpClientContext httpClientContext = HttpClientContext.create();
        httpClientContext.setCookieStore(new BasicCookieStore());
        return httpClientContext;
    }

    /**
     * Lets the client's redirect strategy follow the chain and returns whatever list it stored in
     * the context, which is null if nothing was stored. The body is not read; closing the response
     * in finally releases the connection.
     */
    public List<URI> getAllRedirectLocations(String url) throws ClientProtocolException, IOException {

        CloseableHttpResponse response = null;
        try {
            HttpClientContext context = HttpClientContext.create();
            HttpGet httpget = new HttpGet(url);
            response = httpclient.execute(httpget, context);
            return context.getRedirectLocations();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Sends a HEAD request and returns its status under the key code plus every response header.
     * redirectAllowed overrides only the redirect switch of the shared config. A malformed URL
     * throws before any request is sent, while an IOException during the exchange sets code to
     * HttpCode.IO_EXCEPTION and keeps any headers already added.
     */
    public Metadata getHeaders(String rawUrl,
                               String refer,
                               boolean redirectAllowed)
            throws MalformedURLException, URISyntaxException {
        Metadata headers = new Metadata();

        // 解析URL
        URL parsedUrl = new URL(rawUrl);
        // 获取目标主机的地址
        HttpHost target = new HttpHost(
                parsedUrl.getHost(),
                parsedUrl.getPort(),
                parsedUrl.getProtocol());
        // new URI rejects characters such as spaces, and the five-argument constructor quotes them
        // instead. The authority passed is the host alone, so user info and an explicit port are
        // not in the fallback URI, and the fragment is dropped; the fallback can itself throw
        // URISyntaxException.
        URI u = null;
        try {
            u = new URI(parsedUrl.toString());
        } catch (Exception e) {
            LOG.error(e.getMessage());
            u = new URI(
                    parsedUrl.getProtocol(),
                    parsedUrl.getHost(),
                    parsedUrl.getPath(),
                    parsedUrl.getQuery(),
                    null
            );
        }
        HttpHead httpHead = new HttpHead(u);
        // 设置refer
        if (!BlankUtils.isBlank(refer)) {
            httpHead.addHeader("referer", refer);
        }
        // Copying keeps the timeouts, cookie spec and any HTTP proxy from the shared config.
        httpHead.setConfig(RequestConfig.copy(globalRequestConfig).setRedirectsEnabled(redirectAllowed).build());

        HttpClientContext context = this.createHttpClientContext();
        try {
            CloseableHttpResponse response = httpclient.execute(httpHead, context);
            try {
                // code is stored first, so it is present even if reading the headers fails
                // afterwards.
                headers.set("code", Integer.toString(response.getStatusLine().getStatusCode()));
                Header typeHeader = response.getFirstHeader("Content-Type");
                String encoding = null;
                // The charset is taken as everything after the last "charset=", so any trailing
                // parameters stay attached, and an unknown name throws
                // UnsupportedEncodingException. That exception is an IOException, so it is caught
                // below, where the code becomes IO_EXCEPTION.
                if (typeHeader != null && typeHeader.getValue().contains("charset=")) {
                    encoding = typeHeader.getValue()
                            .substring(typeHeader.getValue().lastIndexOf("charset=") + 8);
                }
                for (Header header : response.getAllHeaders()) {
                    String headerValue = header.getValue();
                    if (encoding != null) {
                        // The value's bytes arrive as ISO-8859-1 chars; they are re-read in the
                        // declared charset.
                        headerValue = new String(headerValue.getBytes("ISO-8859-1"), encoding);
                    }
                    headers.add(header.getName(), headerValue);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } catch (IOException e) {
            LOG.warn("error parse header:" + e);
            headers.set("code", Integer.toString(HttpCode.IO_EXCEPTION));
        }
        return headers;
    }


    /**
     * The URL serves as its own referer, and no Content-Type filter is applied.
     */
    public UrlResponse execute(String rawUrl) throws Exception {
        return execute(rawUrl, rawUrl);
    }

    /**
     * accepts filters bodies by Content-Type: a 200 body is read only if the lowercased header
     * contains one of the entries, so entries must be lowercase. For example, text/html matches
     * text/html; charset=UTF-8. With no entries, every type is read.
     */
    public UrlResponse execute(String rawUrl,
                               String refer,
                               String... accepts)
            throws Exception {

        // 解析URL
        URL parsedUrl = new URL(rawUrl);
        // 获取目标主机的地址
        HttpHost target = new HttpHost(
                parsedUrl.getHost(),
                parsedUrl.getPort(),
                parsedUrl.getProtocol()
        );
        // Same fallback as in getHeaders; here the request still reaches the right port, because
        // target carries the parsed port separately.
        URI u = null;
        try {
            u = new URI(parsedUrl.toString());
        } catch (Exception e) {
            LOG.warn(e.getMessage());
            u = new URI(
                    parsedUrl.getProtocol(),
                    parsedUrl.getHost(),
                    parsedUrl.getPath(),
                    parsedUrl.getQuery(),
                    null
            );
        }
        HttpGet request = new HttpGet(u);
        return execute(target, request, parsedUrl, refer, accepts);
    }

    /**
     * Maps every outcome into urlResponse instead of throwing: a status code on success, or an
     * HttpCode value on failure. Content is set only for 200 responses, and whichever response is
     * current is closed in finally.
     */
    private UrlResponse execute(HttpHost target,
                                HttpGet request,
                                URL url,
                                String refer,
                                String... accepts) {

        UrlResponse urlResponse = new UrlResponse();
        HttpClientContext context = this.createHttpClientContext();
        // 设置refer
        if (!BlankUtils.isBlank(refer)) {
            request.addHeader("referer", refer);
        }

        try {
            // GET requests use the STANDARD cookie spec in place of the shared DEFAULT; if
            // building the config fails, the failure is only logged and the request runs with the
            // client defaults.
            RequestConfig config = RequestConfig.copy(globalRequestConfig).setCookieSpec(CookieSpecs.STANDARD).build();
            request.setConfig(config);
        } catch (Exception e) {
            LOG.warn(e.toString());
        }


        CloseableHttpResponse response = null;
        try {
            // Execute the request
            urlResponse.setUrl(url);
            response = httpclient.execute(target, request, context);
            // 获取返回参数
            Metadata headers = new Metadata();
            // Headers come from the first response; a manual redirect below does not replace them.
            for (Header header : response.getAllHeaders()) {
                headers.add(header.getName(), header.getValue());
            }
            urlResponse.setHeaders(headers);

            // 301 Moved Permanently
            // 302 Found
            // 303 See Other
            // 307 Temporary Redirect

            int code = response.getStatusLine().getStatusCode();
            // The stored code is the first response's status; after a manual redirect, the second
            // status only chooses the branch below.
            urlResponse.setCode(code);
            if (code == HttpStatus.SC_MOVED_PERMANENTLY
                    || code == HttpStatus.SC_MOVED_TEMPORARILY
                    || code == HttpStatus.SC_SEE_OTHER
                    || code == HttpStatus.SC_TEMPORARY_REDIRECT
                    ) {
                // Only 301, 302, 303 and 307 are handled here, and only one extra hop is made. The
                // Location header bytes are reread as ISO-8859-1 and decoded with the guessed
                // response charset (default utf-8), so a raw UTF-8 location sent by the server
                // comes out as readable text. A relative location is resolved against the URL.
                String locationField = response.getLastHeader("Location").getValue();
                // A 3xx without Location makes getLastHeader return null, and the resulting
                // NullPointerException ends in the generic catch as UNKNOWN_EXCEPTION.
                String location = new String(locationField.getBytes("ISO-8859-1"), HttpClientHelper.guessEncoding(response, "utf-8"));
                LOG.debug("redirect to : " + location);
                urlResponse.setFollowedUrl(location);
                request = new HttpGet(new URL(url, location).toString());
                // The first response is closed so its connection is released before the second
                // hop.
                response.close();
                // The second request runs in the same context, so the followed URL read below is
                // the one it reached.
                response = httpclient.execute(request, context);
                code = response.getStatusLine().getStatusCode();
            }

            if (code == HttpStatus.SC_OK) {
                // accepts filtering applies only to 200 responses.
                if (accepts.length > 0) {
                    Header typeHeader = response.getFirstHeader("Content-Type");
                    boolean allowed = false;
                    if (typeHeader != null) {
                        String type = typeHeader.getValue().toLowerCase();
                        for (String s : accepts) {
                            // Null or empty entries are skipped; if every entry is blank, nothing
                            // matches and the body is skipped.
                            if (s == null || s.isEmpty()) {
                                continue;
                            }
                            if (type.contains(s)) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                    // A disallowed type stores the marker bytes SKIP BODY as content and returns
                    // early with code still 200, so the code alone does not tell a skipped body
                    // from a read one.
                    if (!allowed) {
                        LOG.debug("HTTP Header do not meet the specified value: " + StringUtils.arrayToString(accepts));
                        request.abort();
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            EntityUtils.consume(entity);
                        }
                        request.abort();
                        urlResponse.setContent("SKIP BODY".getBytes());
                        return urlResponse;
                    }
                }

                // The context's request and target host belong to the last hop executed, automatic
                // redirects included.
                HttpUriRequest realRequest = (HttpUriRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST);
                HttpHost currentReqHost = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
                // This replaces the location set by the manual redirect branch above with the
                // absolute URL that was fetched.
                urlResponse.setFollowedUrl(currentReqHost.toURI() + realRequest.getURI());

                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    long contentLength = entity.getContentLength();
                    // A decompressing wrapper reports -1, so the Content-Length header is checked
                    // directly. Both spellings are tried.
                    if (contentLength == -1) {
                        Header contentLengthHeader = response.getLastHeader("Content-Length");
                        if (contentLengthHeader == null) {
                            contentLengthHeader = response.getLastHeader("Content-length");
                        }
                        if (contentLengthHeader != null) {
                            contentLength = Long.parseLong(contentLengthHeader.getValue());
                        }
                    }

                    // try-with-resources closes the stream, and closing a decoding stream also
                    // closes the body beneath it.
                    try (InputStream inputStream = entity.getContent()) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        int buffer_size = 1024;
                        byte[] buffer = new byte[buffer_size];
                        long count = 0;
                        int n;
                        // 最多读取 Max_Download_Size 字节
                        while (-1 != (n = inputStream.read(buffer)) && count < Max_Download_Size) {
                            bos.write(buffer, 0, n);
                            count += n;
                        }
                        urlResponse.setContent(bos.toByteArray());
                    }

                }
            } else {
                // Other statuses store no content and keep the code set above; the request is
                // aborted and the body drained before the final close.
                request.abort();
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
                request.abort();
            }

            LOG.debug("fetched:  " + request.getURI());

        } catch (ClientProtocolException e) {
            // ClientProtocolException and UnknownHostException are IOException subclasses, so
            // their clauses must come before the IOException one; Java rejects a subclass catch
            // placed after its superclass.
            urlResponse.setCode(HttpCode.PROTOCOL_ERROR);
            LOG.error("httpclient error:" + request.getURI() + e.toString());
            request.abort();
        } catch (UnknownHostException e) {
            urlResponse.setCode(HttpCode.UNKNOWN_HOST);
            LOG.error("httpclient error:" + request.getURI() + e.toString());
            request.abort();
        } catch (IOException e) {
            // With a SOCKS proxy configured, a lowercased message containing socketexception
            // together with timed out or connection refused is reported as PROXY_ERROR; any other
            // I/O failure becomes IO_EXCEPTION.
            String error = e.toString().toLowerCase();
            if (this.socksProxyHost != null
                    && error.contains("socketexception")
                    && (error.contains("timed out")
                    || error.contains("connection refused"))) {
                LOG.error("PROXY ERROR: " + error);
                urlResponse.setCode(HttpCode.PROXY_ERROR);
            } else {
                LOG.error("httpclient error:" + request.getURI() + e.toString());
                e.printStackTrace();
                urlResponse.setCode(HttpCode.IO_EXCEPTION);
            }
            request.abort();
        } catch (Exception e) {
            // Anything else, such as a NumberFormatException from a non-numeric Content-Length
            // header, becomes UNKNOWN_EXCEPTION without an abort.
            LOG.error("httpclient error:" + request.getURI() + e.toString());
            urlResponse.setCode(HttpCode.UNKNOWN_EXCEPTION);
        } finally {
            // 关闭response
            try {
                // response is null when execute threw before any response arrived.
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                LOG.error(e.toString());
            }

        }
        return urlResponse;
    }

    /**
     * Each getContent call wraps a fresh stream from the wrapped entity. GZIPInputStream reads the
     * gzip header on construction, so a body that is not gzip fails right there with an
     * IOException.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {

        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException {
            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedin);
        }

        /**
         * execute sees this -1 and falls back to reading the Content-Length header.
         */
        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }
    }

    /**
     * Inflater(true) selects nowrap mode, which expects raw deflate data without the zlib header
     * and checksum.
     */
    static class InflaterDecompressingEntity extends HttpEntityWrapper {

        public InflaterDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException {
            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();
            return new InflaterInputStream(wrappedin, new Inflater(true));
        }

        @Override
        public long getContentLength() {
            // length of inflated content is not known
            return -1;
        }
    }


    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        HttpClientAgent client = new HttpClientAgent(conf);
        String url1 = "http://hunan.voc.com.cn/article/201111/201111301158353442.html";

        String whatIsMyIpUrl = "http://www.whatismyip.com.tw/";
        String whatIsMyIpAddressUrl = "https://whatismyipaddress.com/";

        String jumpUrl = "http://www.baidu.com/link?url=Ny9eyRqkcSu3hbUU3oTxpEWeM-WAYClsJZUbgVYBVHojpKCmbumO31qxMmxr7hHi8c4SApxlh4-qzW5mnY8KUJKqxLzsz4ruWnKe-T54Mhm";

        String jumpUrl2 = "http://xinwen.eastday.com/a/171216072127530.html?qid=news.baidu.com";

        String jumpUrl3 = "https://weixin.sogou.com/weixin?usip=&query=%E5%AD%9F%E6%99%9A%E8%88%9F&ft=&tsn=1&et=&interation=&type=2&wxid=&page=4&ie=utf8";

        String jumpUrl4 = "https://weixin.sogou.com/weixin?type=2&ie=utf8&query=%E5%AD%9F%E6%99%9A%E8%88%9F&tsn=1&ft=&et=&interation=&wxid=&usip=";

        String jumpUrl5 = "https://fp.brecorder.com/2019/02/20190213446698/";

        // Passing null as refer differs from execute(url), which uses the URL itself as referer;
        // the code, headers and body decoded with getEncoding are then printed.
        UrlResponse response = client.execute("http://paper.people.com.cn/rmrb/html/2019-03/01/nbs.D110000renmrb_01.htm", null);
        System.out.println("code: " + response.getCode());
        System.out.println(response.getHeaders());
        System.out.println(new String(response.getContent(), response.getEncoding()));
    }
}
