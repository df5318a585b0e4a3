/*
 * Fetches web resources over HTTP and HTTPS through one pooled Apache HttpClient per instance and
 * returns the status, headers, final URL and a body capped near 1 MiB. It also looks up headers
 * with HEAD, lists redirect locations, and resolves redirects. Each constructor stores the proxy
 * settings before getHttpClient builds the pool, the shared request config, the retry handler and
 * a response interceptor that swaps gzip or deflate entities for decompressing wrappers. The
 * public execute turns the URL into a URI and hands it to the private execute, which follows one
 * 301/302/303/307 hop by hand, filters by content type, reads the body and returns HttpCode values
 * instead of throwing. getFollowedUrl builds on execute, then falls back to a meta-refresh URL and
 * then to a caller default.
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
 * HttpClient - ヘッダ、フォローアップURI、コンテンツの送受信しる。
 *
 */
public class HttpClientAgentV1 {
    /**
     * Sent as the User-Agent unless the configuration sets http.user.agent.
     */
    public static final String Default_User_Agent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/52.0.2743.116 Chrome/52.0.2743.116 Safari/537.36";

    /**
     * コンテンツがMaxLengthを超える場合、打切り
     */
    public static final long Max_Download_Size = 1024 * 1024;

    /**
     * Assigned at the end of the static block, after the logging system properties are set.
     */
    private static final org.slf4j.Logger LOG;

    /**
     * URLコンテンツを読み込むタイムアウト
     */
    private static final int Read_Timeout = 5000;

    /**
     * 接続タイムアウト
     */
    private static final int Connection_Timeout = 5000;
    /**
     * HTTPクライアント最大同時接続数
     */
    private static final int Max_Total_Connections = 500;
    private static final int Max_Route_Connections = 50;

    /**
     * Built once per instance by the constructor. It owns connectionManager, so closing it also
     * shuts the pool down, as fetch does.
     */
    private CloseableHttpClient httpclient = null;
    /**
     * Set as a side effect of getHttpClient, not in the constructors directly.
     */
    private PoolingHttpClientConnectionManager connectionManager;
    private Configuration conf = null;
    private String proxyHost = null;
    private int proxyPort = 0;

    /**
     * Delegates with a fresh Configuration, so the proxy, timeouts and agent all come from that
     * object's lookups and the defaults passed to them.
     */
    public HttpClientAgentV1() {
        this(new Configuration());
    }

    /**
     * The proxy fields must be assigned before getHttpClient, because createConnectionManager
     * reads them when it registers the socket factories. Swapping the order would build the pool
     * with no proxy.
     */
    public HttpClientAgentV1(Configuration conf) {
        this.conf = conf;
        proxyHost = conf.get("http.proxy.host", null);
        proxyPort = conf.getInt("http.proxy.port", 0);

        // create an HTTP client.
        if (httpclient == null) {
            this.httpclient = getHttpClient(conf);
        }
    }

    /**
     * The explicit proxy arguments replace the http.proxy.* keys. The conf still supplies the
     * timeouts, redirect settings and user agent.
     */
    public HttpClientAgentV1(Configuration conf, String proxyHost, int proxyPort) {
        this.conf = conf;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;

        if (this.httpclient == null) {
            this.httpclient = getHttpClient(conf);
        }
    }

    static {
        // Runs once, when the class first loads. It sets levels on the java.util.logging wire and
        // header loggers, which affects the whole JVM.
        Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
        Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);

        // These system properties pick SimpleLog for commons-logging and set the HttpClient
        // categories to ERROR. They are process-wide and only matter if read after this point.
        System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime","true");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire","ERROR");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http","ERROR");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers","ERROR");

        LOG =  LoggerFactory.getLogger(HttpClientAgentV1.class);
    }

    /**
     * Filled by getHttpClient. The private execute copies it for every request, so it is non-null
     * once a constructor has finished.
     */
    private RequestConfig globalRequestConfig = null;

    /**
     * Each setting reads a conf key and falls back to a constant. For example, with no
     * http.socket.timeout the socket timeout is Read_Timeout, 5000 ms, and with no
     * http.max.redirects the limit is 3. getConfigMessage repeats these keys and defaults, so
     * change both together.
     */
    private RequestConfig createGlobalRequestConfig(Configuration conf) {
        return RequestConfig.custom()
                .setCookieSpec(CookieSpecs.DEFAULT)
                .setConnectionRequestTimeout(conf.getInt("http.connection.request.timeout", Connection_Timeout))
                .setSocketTimeout(conf.getInt("http.socket.timeout", Read_Timeout))
                .setConnectTimeout(conf.getInt("http.connection.timeout", Connection_Timeout))
                .setRedirectsEnabled(conf.getBoolean("http.redirects.enabled", true))
                .setRelativeRedirectsAllowed(conf.getBoolean("http.relative.redirects.allowed", true))
                .setCircularRedirectsAllowed(conf.getBoolean("http.circular.redirects.enabled", true))
                .setMaxRedirects(conf.getInt("http.max.redirects", 3))
                .build();
    }


    /**
     * Assigns connectionManager and globalRequestConfig as side effects and returns a client that
     * uses both. The interceptor is added last, so it sees the response entity after the client's
     * built-in response processing.
     */
    private  CloseableHttpClient getHttpClient(Configuration conf) {
        this.connectionManager = createConnectionManager();
        this.globalRequestConfig = createGlobalRequestConfig(conf);

        return HttpClients.custom()
                .setUserAgent(conf.get("http.user.agent", Default_User_Agent))
                .setDefaultRequestConfig(globalRequestConfig)
                .setConnectionManager(this.connectionManager)
                .setRetryHandler(createRetryHandler())
                .setRedirectStrategy(new SmartRedirectStrategy())
                .addInterceptorLast(createResponseInterceptor())
                .build();
    }

    /**
     * executionCount counts attempts already made, so the limit of 2 allows at most one retry. The
     * first failure arrives with count 1 and may be retried; a failure of the retry arrives with
     * count 2 and stops. NoHttpResponseException and SSLHandshakeException are never retried.
     */
    private HttpRequestRetryHandler createRetryHandler() {
        return new HttpRequestRetryHandler() {
            public boolean retryRequest(
                    IOException exception,
                    int executionCount,
                    HttpContext context) {
                if (executionCount >= 2) {
                    // Do not retry if over max retry count
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    // リクエスト先のタイムアウトからのExceptionの場合は、リトライしない
                    return false;
                }
                if (exception instanceof SSLHandshakeException) {
                    // SSL ハンドシェイク失敗はリトライでなおらないので、リトライしない
                    // Do not retry on SSL handshake exception
                    return false;
                }
                // Requests without a body, such as the GET and HEAD built here, count as
                // idempotent and may be retried. Requests that enclose an entity are not retried,
                // because the server may already have acted on them. If the attribute is absent,
                // instanceof is false and the request is treated as idempotent.
                HttpRequest request = (HttpRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST);
                boolean idempotent = false;
                if (!(request instanceof HttpEntityEnclosingRequest)) {
                    idempotent = true;
                }
                if (idempotent) {
                    // Retry if the request is considered idempotent ( すでにサーバー側で処理されている可能性のある場合はリトライしない idempotent = 不変 )
                    return true;
                }
                return false;
            }

        };
    }

    /**
     * Reads the entity's Content-Encoding elements in order. The first gzip, x-gzip or deflate
     * element decides the wrapper, and the method returns at once. Other encodings leave the
     * entity untouched. The Content-Encoding header itself stays in the response, so it still
     * shows up in the collected metadata.
     */
    private HttpResponseInterceptor createResponseInterceptor() {
        return new HttpResponseInterceptor() {

            public void process(final HttpResponse response,         final HttpContext context) throws HttpException, IOException {

                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return;
                }
                Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) {
                    HeaderElement[] codecs = contentEncoding.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        if (codecs[i].getName().equalsIgnoreCase("gzip") || codecs[i].getName().equalsIgnoreCase("x-gzip")) {
                            response.setEntity(
                                    new GzipDecompressingEntity(response.getEntity()));
                            return;
                        } else if (codecs[i].getName().equalsIgnoreCase("deflate")) {
                            response.setEntity(
                                    new InflaterDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }

        };
    }

    /**
     * 接続プールを作る。
     */
    private PoolingHttpClientConnectionManager createConnectionManager() {
        // Both schemes get a ProxyHelper factory built with this instance's proxyHost and
        // proxyPort. The pool receives only this registry; no connection limits are set here.
        SSLContext sslContext = createSSLContext();

        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new ProxyHelper.MyConnectionSocketFactory(this.proxyHost, this.proxyPort, true))
                .register("https", new ProxyHelper.MySSLConnectionSocketFactory(sslContext, this.proxyHost, this.proxyPort, true))
                .build();
        return new PoolingHttpClientConnectionManager(registry);
    }

    /**
     * The JVM's default SSL context verifies certificates against the system truststore.
     * SSLHandshakeException failures from it are not retried.
     */
    private SSLContext createSSLContext() {
        // システム標準の証明書検証を使う
        return SSLContexts.createSystemDefault();
    }

    /**
     * Each call builds a new agent and connection pool, closed before it returns.
     */
    public static String fetch(String url) throws Exception {

        // The body is decoded with the encoding UrlResponse reports, then passed through
        // HtmlUtils.convertHtmlCode. Any exception from execute or the decoding propagates to the
        // caller after the finally block closes the client.
        HttpClientAgentV1 agent = new HttpClientAgentV1(new Configuration());
        try {
            UrlResponse response = agent.execute(url);

            return HtmlUtils.convertHtmlCode(new String(response.getContent(), response.getEncoding()));
        } finally {
            // Closing the client also releases this throwaway agent's pool.
            agent.httpclient.close();
        }
    }


    /**
     * Sends no referer and falls back to the jumping URL itself when nothing better is found.
     */
    public String getFollowedUrl(String jumpingUrl, int sleep_msec) {
        return getFollowedUrl(jumpingUrl, null, jumpingUrl, sleep_msec);
    }

    /**
     * Uses a fixed 1000 ms pause before the request.
     */
    public String getFollowedUrl(String jumpingUrl, String referer, String default_followed_url) {
        return getFollowedUrl(jumpingUrl, referer, default_followed_url, 1000);
    }

    /**
     * Sleeps first, then fetches. If no followed URL came back, or it equals the input ignoring
     * case, the HTML is scanned for a refresh URL. An empty result falls back to
     * default_followed_url. Any exception, including an interrupted sleep or an error raised while
     * building the request, also returns the default.
     */
    public String getFollowedUrl(String jumpingUrl, String referer, String default_followed_url, int sleep_msec) {
        try {
            // 相手を配慮して、スリープ
            Thread.sleep(sleep_msec);

            UrlResponse response = execute(jumpingUrl, referer);
            // Set either by the manual redirect hop or, on a 200, rebuilt from the context. For
            // other statuses it is whatever UrlResponse holds by default.
            String ret_url = response.getFollowedUrl();
            if (ret_url == null || ret_url.isEmpty() || ret_url.equalsIgnoreCase(jumpingUrl)) {
                //
                // httpClientによっては、一度でリダイレクトをfollowしてくれない場合があります。
                // その場合、HTML中の meta refresh の URL を取り出す。
                //
                String html = response.getHtmlSource();

                // Only the first match is used. If nothing matches, ret_url keeps its earlier
                // value, which may be null, empty or the input URL.
                Matcher m = jumpExtractorPattern.matcher(html);

                if (m.find()) {
                    ret_url = m.group(1);
                }
            }
            // This check also replaces a null or empty value left when the HTML had no usable
            // match.
            if (ret_url == null || ret_url.isEmpty()) {
                ret_url = default_followed_url;
            }
            return ret_url;
        } catch (Exception e) {
            LOG.warn("Use defaultUrl for followedUrl, jumpingUrl is {}", jumpingUrl);
            return default_followed_url;
        }
    }

    private static Pattern jumpExtractorPattern = Pattern.compile("URL=['|\"](http[s]?://[^'|^\"]+)['|\"]");

    /**
     * Produces one tab-separated name and value per line. It uses the same keys and defaults as
     * createGlobalRequestConfig, so the report shows what a new agent would use.
     */
    public static String getConfigMessage(Configuration conf) {

        StringBuilder strBld = new StringBuilder();

        strBld.append("\tConnectionRequestTimeout = \t" + conf.getInt("http.connection.request.timeout", Connection_Timeout));
        strBld.append("\n" + "\tSocketTimeout = \t" + conf.getInt("http.socket.timeout", Read_Timeout));
        strBld.append("\n" + "\tConnectTimeout = \t" + conf.getInt("http.connection.timeout", Connection_Timeout));
        strBld.append("\n" + "\tRedirectsEnabled = \t" + conf.getBoolean("http.redirects.enabled", true));
        strBld.append("\n" + "\tRelativeRedirectsAllowed = \t" + conf.getBoolean("http.relative.redirects.allowed", true));
        strBld.append("\n" + "\tCircularRedirectsAllowed = \t" + conf.getBoolean("http.circular.redirects.enabled", true));
        strBld.append("\n" + "\tMaxRedirects = \t" + conf.getInt("http.max.redirects", 3));
        return strBld.toString();
    }


    /**
     * A new cookie store per call keeps cookies from leaking between requests. Within one execute
     * call, cookies do carry over into the manual redirect hop.
     */
    private HttpClientContext createHttpClientContext() {
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(new BasicCookieStore());
        return context;
    }

    /**
     * Uses a bare context with no cookie store set and returns only the redirects the client
     * followed by itself. For HttpClientContext that list is null when there were none. The
     * response is closed in finally, whether or not execute succeeded.
     */
    public List<URI> getAllRedirectLocations(String uri) throws ClientProtocolException, IOException{

        CloseableHttpResponse response = null;
        try{

            HttpClientContext context = HttpClientContext.create();
            HttpGet httpGet = new HttpGet(uri);

            response = httpclient.execute(httpGet, context);
            return context.getRedirectLocations();

        }finally{
            if(response != null)
                response.close();
        }
    }
    /**
     * Sends a HEAD request and stores the status under "code", followed by every response header.
     * An IOException during the request or while decoding headers sets "code" to
     * HttpCode.IO_EXCEPTION; headers already added before the failure stay in the result. URL or
     * URI construction errors are thrown to the caller.
     */
    public Metadata getHeaders(String contentUrl, String parentUrl, boolean onlyResponceCode)
        throws MalformedURLException, URISyntaxException {

        Metadata httpHeaders = new Metadata();

        // URIの構築
        URL url = new URL(contentUrl);

        URI targetUri = null;
        try {
            // URLに不正な文字が含まれる場合、URISyntaxExceptionが発生する
            targetUri = new URI(url.toString());
        }catch(Exception e) {
            // URLを切り出し、URI,URLの条件により発生した場合
            LOG.error(e.getMessage());
            targetUri = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);
        }

        // リクエストの生成
        HttpHead httpRequest = new HttpHead(targetUri);
        if (!BlankUtils.isBlank(parentUrl)) {
            // ダイレクト画像リクエストの場合、設定してないのも多い...
            httpRequest.addHeader("referer", parentUrl);
        }

        HttpClientContext httpClientContext = this.createHttpClientContext();

        // 実リクエストの実行
        try(CloseableHttpResponse response = this.httpclient.execute(httpRequest, httpClientContext)){

            // Recorded before the header loop, so the code is present even if a later charset
            // decode fails. In that case it is overwritten with IO_EXCEPTION.
            httpHeaders.set("code", Integer.toString(response.getStatusLine().getStatusCode()));

            String charsetName = null;
            Header contentType = response.getFirstHeader("Content-Type");
            if(contentType != null && contentType.getValue().contains("charset=")) {
                // The charset is taken as everything after the last "charset=", so any trailing
                // parameters or quotes are kept in the name. An unknown name throws
                // UnsupportedEncodingException, which is caught below, where the code becomes
                // IO_EXCEPTION.
                charsetName =  contentType.getValue().substring(contentType.getValue().lastIndexOf("charset=") + 8);
            }
            for (Header entry : response.getAllHeaders()) {
                String value = entry.getValue();
                if (charsetName != null){
                    // The header bytes arrive as ISO-8859-1 chars; they are re-read in the
                    // response charset.
                    value = new String(value.getBytes("ISO-8859-1"), charsetName);
                }
                // add is used rather than set, so repeated header names keep each value.
                httpHeaders.add(entry.getName(), value);
            }

        } catch (IOException e) {
            LOG.warn("error parse header:" + e);
            httpHeaders.set("code", Integer.toString(HttpCode.IO_EXCEPTION));
        }
        return httpHeaders;
    }


    /**
     * 指定したURLのコンテンツを取得する。
     *
     * @param url アクセスするURL
     */
    public UrlResponse execute(String url) throws Exception {
        // The URL is also sent as its own referer, and any content type is accepted.
        return execute(url, url);
    }

    /**
     * url.getPort() is -1 when the URL has no explicit port, and HttpHost then uses the scheme's
     * default. An empty acceptableContentTypes array turns the content-type check off. A malformed
     * URL throws here, before any request is made.
     */
    public UrlResponse execute(String contentUrl, String parentUrl, String... acceptableContentTypes) throws Exception {
        URL url = new URL(contentUrl);
        HttpHost target = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

        URI targetUri = null;
        try {
            targetUri = new URI(url.toString());
        }catch(Exception e) {
            LOG.warn(e.getMessage());
            // Same fallback as in getHeaders: the rebuilt URI drops any port and user info, but
            // target above still carries the port.
            targetUri = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);
        }
        HttpGet request = new HttpGet(targetUri);
        return this.execute(target, request, url, parentUrl, acceptableContentTypes);
    }

    /**
     * Never throws. Failures come back as a UrlResponse whose code is an HttpCode value. When a
     * manual redirect is taken, the headers and code stored come from the first response, while
     * the body, the followed URL and the content-type check come from the second response.
     */
    private UrlResponse execute(HttpHost target, HttpGet httpRequest, URL url, String parentUrl, String... acceptableContentTypes) {
        UrlResponse urlResponse = new UrlResponse();

        HttpClientContext httpClientContext = this.createHttpClientContext();

        if (!BlankUtils.isBlank(parentUrl)) {
            // ダイレクト画像リクエストの場合、設定してないのも多い...
            httpRequest.addHeader("referer", parentUrl);
        }

        try {
            // Each request gets a copy of the shared config with the STANDARD cookie spec instead
            // of DEFAULT. Any failure here only logs, and the request then runs with the client
            // defaults.
            httpRequest.setConfig(RequestConfig.copy(this.globalRequestConfig)
                    .setCookieSpec(CookieSpecs.STANDARD)
                    .build());
        } catch (Exception ex) {
            LOG.warn(ex.toString());
        }

        CloseableHttpResponse response = null;
        try {

            try {
                urlResponse.setUrl(url);

                response = httpclient.execute(target, httpRequest, httpClientContext);
                // METADATA ==>  ヘッダーの値
                Metadata metaData = new Metadata();

                // Metadata.add keeps every value of a repeated header. These are the first
                // response's headers; they are not refreshed after the manual hop.
                for (Header entry : response.getAllHeaders()) {

                    metaData.add(entry.getName(), entry.getValue());
                }
                urlResponse.setHeaders(metaData);

                int httpCode = response.getStatusLine().getStatusCode();

                // urlResponse keeps this first status. The hop below changes only the local
                // httpCode, so a redirected fetch reports 301, 302, 303 or 307 even when the
                // follow-up returns 200.
                urlResponse.setCode(httpCode);

                // リダイレクト処理
                String redirectUrl = null;

                if (httpCode == HttpStatus.SC_MOVED_PERMANENTLY
                    || httpCode == HttpStatus.SC_MOVED_TEMPORARILY
                    || httpCode == HttpStatus.SC_SEE_OTHER
                    || httpCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                    // Only 301, 302, 303 and 307 are followed here; 308 and other 3xx codes fall
                    // to the non-200 branch and their body is discarded. A 3xx without a Location
                    // header makes getLastHeader return null and ends in the generic Exception
                    // handler with HttpCode.UNKNOWN_EXCEPTION.
                    String header_url = response.getLastHeader("Location").getValue();

                    // Locationに日本語などが含まれる場合、ISO8859-1の文字として返されるが、
                    // 本当はUTF-8などの文字列である可能性が高いので、推測した文字コードで読み直す。
                    redirectUrl = new String(header_url.getBytes("ISO-8859-1"), HttpClientHelper.guessEncoding(response, "utf-8"));

                    // redirectUrl may be relative. It is resolved against url only when the
                    // follow-up request is built.
                    LOG.debug("redirect to : " + redirectUrl);

                    urlResponse.setFollowedUrl(redirectUrl);

                    // The follow-up request has no referer header and no per-request config; it
                    // runs in the same context, with its cookies. A relative location is resolved
                    // against the URL.
                    httpRequest = new HttpGet(new URL(url, redirectUrl).toString());
                    // The first response is closed before the second request so its pooled
                    // connection is released. The finally block then closes only the second
                    // response.
                    response.close();
                    response = httpclient.execute(httpRequest, httpClientContext);
                    httpCode = response.getStatusLine().getStatusCode();
                }

                // The response header is lowercased but the accept values are not, so they must be
                // given in lowercase. Matching is by substring: "text/html" accepts "text/html;
                // charset=UTF-8". A missing Content-Type header is always rejected.
                if (httpCode == HttpStatus.SC_OK && acceptableContentTypes.length > 0) {

                    // HTTPヘッダーチェックを行う
                    // Content-Typeを確認する
                    boolean accepted = false;

                    Header contentType = response.getFirstHeader("Content-Type");
                    if (contentType != null) {
                        String res_contentType = contentType.getValue().toLowerCase();

                        for (String accept : acceptableContentTypes) {
                            if (accept != null && !accept.isEmpty() && res_contentType.contains(accept)) {
                                accepted = true;
                                break;
                            }
                        }

                    }
                    // On rejection the code stays 200 and the content is the literal bytes "SKIP
                    // BODY", so callers must check for that marker. Returning here still runs the
                    // finally block, which closes the response.
                    if (!accepted) {
                        LOG.debug("HTTP Header do not meet the specified value: " + StringUtils.arrayToString(acceptableContentTypes));
                        // HTTPヘッダーが指定したContent-Typeと違うときは、リクエストを中止し、return.
                        httpRequest.abort();
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            EntityUtils.consume(entity);
                        }
                        httpRequest.abort();

                        urlResponse.setContent("SKIP BODY".getBytes());
                        return urlResponse;
                    }
                }

                if (httpCode == HttpStatus.SC_OK) {
                    HttpUriRequest currentReq = (HttpUriRequest) httpClientContext.getAttribute(HttpCoreContext.HTTP_REQUEST);
                    HttpHost currentHost = (HttpHost) httpClientContext.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);

                    // The followed URL is rebuilt from the context's last target host and request
                    // URI, so it reflects redirects the client followed on its own, and the manual
                    // hop above, which ran in the same context.
                    urlResponse.setFollowedUrl(currentHost.toURI() + currentReq.getURI());

                    HttpEntity entity = response.getEntity();
                    if (entity != null) {

                        long contentLength = entity.getContentLength();
                        // Decompressing entities report -1, so the raw Content-Length header is
                        // used instead; for gzip or deflate responses that is the compressed size.
                        // The value is read but not used below, and a non-numeric header throws
                        // NumberFormatException, which ends in HttpCode.UNKNOWN_EXCEPTION.
                        if (contentLength == -1) {
                            Header lengthHeader = response.getLastHeader("Content-Length");
                            if (lengthHeader == null)
                                lengthHeader = response.getLastHeader("Content-length");
                            if (lengthHeader != null)
                                contentLength = Long.parseLong(lengthHeader.getValue());
                        }

                        // The size check runs before each write. Reads of exactly 1024 bytes stop
                        // at exactly Max_Download_Size, but uneven chunks can overshoot: 1048000
                        // bytes plus a 1024-byte read gives 1049024. The chunk read when the limit
                        // trips is dropped, and nothing marks the body as truncated.
                        try (InputStream inputStream = entity.getContent()) {

                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                            byte[] data = new byte[1024];
                            int len = 0;
                            int len_total = 0;
                            while ((len = inputStream.read(data)) != -1) {
                                if (len_total >= Max_Download_Size) {
                                    // 打ち切り
                                    break;
                                }
                                buffer.write(data, 0, len);
                                len_total += len;
                            }
                            // Content is set only when there is an entity. A 200 with no entity
                            // leaves the content at UrlResponse's default.
                            urlResponse.setContent(buffer.toByteArray());
                        }
                    }
                } else {
                    // For any status other than 200, including one returned by the manual hop, the
                    // body is drained and dropped without being stored. The response is closed
                    // later in finally.
                    httpRequest.abort();
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        EntityUtils.consume(entity);
                    }
                    httpRequest.abort();
                }
                // After a manual hop, httpRequest is the follow-up request, so this logs the
                // second URI.
                LOG.debug("fetched:  " + httpRequest.getURI());
                return urlResponse;
            } catch (ClientProtocolException ex) {
                // UnknownHostException must be caught before IOException, because it is a subclass
                // of IOException.
                urlResponse.setCode(HttpCode.PROTOCOL_ERROR);

				// ClientProtocolException is also an IOException, so it must be caught before the
				// IOException handler to get PROTOCOL_ERROR.
				LOG.error("httpclient error:" + httpRequest.getURI() + ex.toString());
                httpRequest.abort();
                return urlResponse;
            } catch(UnknownHostException ex) {
                urlResponse.setCode(HttpCode.UNKNOWN_HOST);

                LOG.error("httpclient error:" + httpRequest.getURI() + ex.toString());
                httpRequest.abort();
                return urlResponse;
            } catch(IOException ex) {
                //注) UnknownHostExceptionは、IOExceptionのサブクラス

                ex.printStackTrace();
                LOG.error("httpclient error:" + httpRequest.getURI() + ex.toString());
                // Also covers a MalformedURLException from resolving the redirect location, since
                // that exception is an IOException.
                urlResponse.setCode(HttpCode.IO_EXCEPTION);
                httpRequest.abort();

                return urlResponse;
            } catch(Exception ex) {

                LOG.error("httpclient error:" + httpRequest.getURI() + ex.toString());
                // Catches non-IO failures such as a 3xx with no Location header, a non-numeric
                // Content-Length or a null context attribute. Unlike the other handlers, it does
                // not abort the request.
                urlResponse.setCode(HttpCode.UNKNOWN_EXCEPTION);

                return urlResponse;
            }

        } finally {

            // Closes whichever response is current: the first one, or the second after a manual
            // hop. A failure to close is only logged and does not change the returned result.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException ex) {
                LOG.error(ex.toString());
            }
        }
    }

    /**
     * Installed by the response interceptor. Each getContent call opens a fresh GZIPInputStream
     * over the wrapped stream, so repeatability depends on the wrapped entity.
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

            // GZIPInputStream reads the gzip header in its constructor, so a body that is not gzip
            // fails here with an IOException, before any bytes are returned.
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }

    }
    /**
     * Installed by the interceptor for deflate responses. It reports an unknown length, which
     * sends the private execute to the raw Content-Length header.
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

            // Inflater(true) runs in nowrap mode: it expects raw deflate data with no zlib header
            // or checksum.
            return new InflaterInputStream(wrappedin, new Inflater(true));
        }

        @Override
        public long getContentLength() {
            // length of inflated content is not known
            return -1;
        }

    }
    /**
     * Manual check: builds an agent whose configuration routes through a proxy, fetches one page
     * with itself as referer and prints the encoding UrlResponse reports.
     */
    public static void main(String[] args) throws Exception {

        Configuration conf = new Configuration();
        conf.set("http.proxy.host", "203.0.113.10");
        conf.setInt("http.proxy.port", 4262);

        HttpClientAgentV1 agent = new HttpClientAgentV1(conf);


        String fetchUrl1 = "http://hunan.voc.com.cn/article/201111/201111301158353442.html";

        String fetchUrl2 = "http://www.whatismyip.com.tw/";

        String fetchUrl3 = "https://whatismyipaddress.com/";

        String fetchUrl4 = "http://www.baidu.com/link?url=Ny9eyRqkcSu3hbUU3oTxpEWeM-WAYClsJZUbgVYBVHojpKCmbumO31qxMmxr7hHi8c4SApxlh4-qzW5mnY8KUJKqxLzsz4ruWnKe-T54Mhm";
        UrlResponse res = agent.execute("http://xinwen.eastday.com/a/171216072127530.html?qid=news.baidu.com");

        System.out.println("FOLLOWED: " + res.getEncoding());
    }

}
