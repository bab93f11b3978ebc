package com.jallador.m2active.client.http;

import android.net.Uri;
import android.util.Xml;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.ByteArray;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.bridge.PlatformModule;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.client.util.ResourceUtil;
import com.jallador.m2active.client.security.KeyLoader;
import com.jallador.m2active.logging.LogDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xmlpull.v1.XmlSerializer;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

/**
 * Handles background HTTP processing for the HttpClientModule module.
 */
public class RequestTask implements Runnable {
    private static final String logTag = RequestTask.class.getSimpleName();

    private static final Object saxFactoryLock = new Object();
    private static SAXParserFactory saxParserFactory = null;

    private static final Object documentBuilderLock = new Object();
    private static DocumentBuilder documentBuilder = null;

    // Static variables for thread-safe User-Agent handling.
    private static String webViewUserAgent = null;
    private static ReentrantLock userAgentLock = new ReentrantLock();

    // Cached M2Auth headers, keyed by host.
    private static Hashtable authCache = new Hashtable();

    /**
     * Only entries with status 0 are applied to outgoing requests. This class only ever writes
     * status 0.
     */
    private static class AuthCacheEntry {
    	String authHeader;
    	int status = 0;
    }
    
    /**
     * Reports upload progress against the file length captured at construction.
     */
    private static class FileUploadBody extends FileBody {
        long fileLength;
    	ProgressListener listener;
    	
    	public FileUploadBody(File f, String mimeType, String filename, ProgressListener listener) {
    		super(f, filename, mimeType, null);
    		this.fileLength = f.length();
    		this.listener = listener;
    	}

		@Override
		public void writeTo(OutputStream out) throws IOException {
            if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            ResourceUtil.copyWithProgress(getInputStream(), out, fileLength, listener);
        }
    }

    /**
     * The stream length is unknown, so progress is reported with a total of 0.
     */
    private static class StreamUploadBody extends InputStreamBody {
    	InputStream is;
    	ProgressListener listener;
    	
    	public StreamUploadBody(InputStream is, String mimeType, String filename, ProgressListener listener) {
    		super(is, mimeType, filename);
    		this.is = is;
    		this.listener = listener;
    	}

    	@Override
    	public void writeTo(OutputStream out) {
    		if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            ResourceUtil.copyWithProgress(is, out, 0, listener);
        }
    }
    
    HttpOperation request;
    /**
     * Checked before sending, after the headers arrive, and before parsing. Once it is set, errors
     * are no longer written to the status.
     */
    boolean aborted = false; // Set to true if we have aborted an operation.
    DefaultHttpClient httpClient = null;

    /**
     * Creates a new RequestTask object.
     * 
     * @param request The operation to execute.
     */
    public RequestTask(HttpOperation request) {
        this.request = request;
    }

    /**
     * Run will execute on a background thread.
     */
    public void run() {
    	// Counted before anything else, so attempts that fail or are aborted still count.
    	request.incrementAttempts();
    	// Uri.Builder encodes each parameter name and value as it appends them to any query
    	// already in the URL.
    	Uri.Builder builder = Uri.parse(request.getEncodedUrl()).buildUpon();
        ArrayList<HttpOperation.NameValuePair> parameters = request.getParameters();
        if (parameters != null) {
            for (HttpOperation.NameValuePair pair : parameters) {
                builder.appendQueryParameter(pair.name, pair.value);
            }
        }
        Uri uri = builder.build();
        String urlString = uri.toString();
        // Percent-encode the query so characters such as '+' survive on the server side.
        if(uri.getEncodedQuery() != null)
        	urlString = urlString.replace(uri.getEncodedQuery(), ResourceUtil.percentEncode(uri.getEncodedQuery(), "=&%+", true));

        HttpEntity entity = null;

        try {
            HttpEntity postEntity = buildRequestEntity();
            HttpUriRequest httpRequest = null;
            if ("GET".equals(request.getMethod())) {
                httpRequest = new HttpGet(urlString);
            } else if ("HEAD".equals(request.getMethod())) {
                httpRequest = new HttpHead(urlString);
            } else if ("PUT".equals(request.getMethod())) {
                HttpPut putMethod = new HttpPut(urlString);
                if (postEntity != null) {
                    putMethod.setEntity(postEntity);
                }
                httpRequest = putMethod;
            } else if ("POST".equals(request.getMethod())) {
                HttpPost postMethod = new HttpPost(urlString);
                if (postEntity != null) {
                    postMethod.setEntity(postEntity);
                }
                httpRequest = postMethod;
            } else if ("DELETE".equals(request.getMethod())) {
                httpRequest = new HttpDelete(urlString);
            }

            // Set custom timeouts.
            // Check that the time is in the range of an integer
            long time = request.getTimeout();

            // The range check keeps the long-to-int cast from wrapping. For example, 3,000,000,000
            // ms is above Integer.MAX_VALUE (2,147,483,647), so 10,000 ms is used for both the
            // connect and the socket timeout instead.
            if( time >= Integer.MIN_VALUE && time <= Integer.MAX_VALUE){
            	HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(),(int) request.getTimeout());
            	HttpConnectionParams.setSoTimeout(httpRequest.getParams(),(int)  request.getTimeout());
            }
            else{
            	HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), 10000);
            	HttpConnectionParams.setSoTimeout(httpRequest.getParams(), 10000);
            }

            // Lists the types handled below plus HttpOperation's body type names. A custom
            // "accept" header set later replaces this one.
            httpRequest.setHeader("accept", 
                            "application/json,"
                                    + " application/xml,"
                                    + " text/xml,"
                                    + " text/plain,"
                                    + " image/jpg,"
                                    + " image/jpeg,"
                                    + " image/png,application/octet-stream,image/gif"
                                    + HttpOperation.getBodyTypeNames());

            // If we have cached credentials for HTTP realm, we set this.
            if (request.isPreemptiveAuth()) {
                // The credentials array must hold the username at index 0 and the password at
                // index 1.
                String[] usernamePassword = request.getCredentials();
                String username = usernamePassword[0];
                String password = usernamePassword[1];
                UsernamePasswordCredentials httpCredentials = new UsernamePasswordCredentials(username, password);
                // Sending Basic credentials up front saves the 401 round trip. Because the flag is
                // cleared next, later attempts rely on the credentials provider.
                httpRequest.addHeader(new BasicScheme().authenticate(httpCredentials, httpRequest));

                // We only use this once.
                request.setPreemptiveAuth(false);
            }

            // Set User-Agent
            if (request.isIdentifyAsWebView()) {
                HttpProtocolParams.setUserAgent(httpRequest.getParams(), getWebViewUserAgent());
            } else {
                HttpProtocolParams.setUserAgent(httpRequest.getParams(), buildAppUserAgent());
            }

            // Adding custom headers.
            int headerSourceSlot = 0;
            // Authorization takes precedence over X-M2Auth. headerSourceSlot records which one was
            // found (0 or 1), so only that header is copied.
            String authHeaderValue = request.getHeader("Authorization");
            if (authHeaderValue == null) {
                authHeaderValue = request.getHeader("X-M2Auth");
                if (authHeaderValue != null) {
                    headerSourceSlot = 1;
                }
            }
            if (authHeaderValue != null) {
                if (headerSourceSlot == 0) {
                    httpRequest.setHeader("Authorization", authHeaderValue);
                } else if (headerSourceSlot == 1) {
                    httpRequest.setHeader("X-M2Auth", authHeaderValue);
                }
            }

            // setHeader replaces earlier headers of the same name, so custom headers override
            // accept and the auth headers set above. Keys and values must be Strings.
            Hashtable theCustomHeaders = request.getHeaders();
            Enumeration theKeys = theCustomHeaders.keys();
            while (theKeys.hasMoreElements()) {
                String theKey = (String) theKeys.nextElement();
                httpRequest.setHeader(theKey, (String) theCustomHeaders.get(theKey));
            }

            // Set up SSL support if needed
            if (HttpOperation.allowSelfSignedSsl) {
                LogDispatcher.logInfo(logTag, "Http acceptSelfSignedSSLCertificates is true");
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
                httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpRequest.getParams(), schemeRegistry), httpRequest.getParams());
            } else {
                httpClient = new DefaultHttpClient();
                httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new TlsSocketFactory2(this), 443));
            }

            // Register the OAuth scheme and set the preferred scheme order.
            httpClient.getAuthSchemes().register("oauth", new OAuthSchemeFactory());
            // The cookie store is shared across requests to keep sessions, and expired cookies are
            // dropped before each use. The scheme preference tries oauth, then digest, then basic.
            HttpContext httpContext = new BasicHttpContext();
            
            // Set up the cookies to keep sessions going
            M2ActiveClient.getInstance().getCookieStore().clearExpired(new Date());
            httpContext.setAttribute(ClientContext.COOKIE_STORE, M2ActiveClient.getInstance().getCookieStore());
            httpContext.setAttribute(ClientContext.AUTH_SCHEME_PREF, Arrays.asList("oauth", "digest", "basic")); 
            // Set up the credentialsprovider
            httpClient.setCredentialsProvider(new OperationCredentialsProvider(request));
            
            // Disable the "Expect: 100-continue" handshake.
            httpClient.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            
            // Apply cached M2Auth headers for this host.
            synchronized(authCache) { // Lock cache
            	// Looks up the cached entry for this request's host. Only status 0 entries are
            	// applied, and they replace any X-M2Auth header copied from the operation's own
            	// headers above.
            	Enumeration keys = authCache.keys();
            	while(keys.hasMoreElements()) {
            		String host = (String) keys.nextElement();
            		if(host.equals(httpRequest.getURI().getHost())) {
            			AuthCacheEntry ace = (AuthCacheEntry) authCache.get(host);
            			if(ace.status == 0) {
            				httpRequest.setHeader("X-M2Auth", ace.authHeader);
            			}
            		}
            	}
            }

            // if aborted we don't continue execution
            if (aborted) {
                return;
            }

            HttpResponse response = httpClient.execute(httpRequest, httpContext);
            entity = response.getEntity();

            int statusCode = response.getStatusLine().getStatusCode();
            LogDispatcher.logInfo(logTag, "Status: " + statusCode);

            // Shortcut for HEAD: 501 Not Implemented or 405 Method Not Allowed
            if ((statusCode == 501 || statusCode == 405) && httpRequest.getMethod().equals("HEAD")) {
            	// Just set the status code and "return" from process!
            	request.setHttpStatusCode(statusCode);
                request.setStatus(HttpOperation.SERVER_ERROR_STATUS);

                request.onComplete();
                return;
            }
            
            // A 401 carrying an X-M2Auth-Authenticate challenge gets one retry with a freshly
            // computed X-M2Auth header. If no realm can be found, or the key cannot be loaded as
            // hex, no retry is made and the 401 response is delivered as it is.
            if (statusCode == 401 && response.getFirstHeader("X-M2Auth-Authenticate") != null) {
            	Header challenge = response.getFirstHeader("X-M2Auth-Authenticate");
            	String nonce = ResourceUtil.extractParameter("nonce", challenge.getValue());
            	
            	String realm = request.realm;
            	if(realm == null) {
            		realm = AppConfig.getInstance().getApplicationName();
            	}
            	
            	if(realm != null) {
	            	String hexKey = ResourceUtil.toHex(new KeyLoader().loadKey());
	    	    	
	    	    	if(hexKey != null) {
	            		// Rebuild the header
	            		MessageDigest md = MessageDigest.getInstance("MD5");
	            		// The first digest input is ":" + realm + ":" + the lower-cased hex key.
	            		// For realm "demo" that is ":demo:" followed by the key hex. Its
	            		// lower-cased hex becomes ha1.
	            		byte[] hexDigest = md.digest((":" + realm + ":" + hexKey.toLowerCase()).getBytes());
	            		String ha1 = ResourceUtil.toHex(hexDigest).toLowerCase();
	            		
	            		// digest() resets the MessageDigest, so the same instance can compute the
	            		// second hash. The input is ha1 + ":" + nonce + ":", so for nonce "abc" it
	            		// is ha1 followed by ":abc:".
	            		String token = ResourceUtil.toHex(md.digest((ha1 + ":" + nonce + ":").getBytes()));
	            		httpRequest.setHeader(
		            			"X-M2Auth", 
		            			"M2Auth realm=\"" + realm + "\", "
		            			+ "nonce=\"" + nonce + "\", token=\"" + token + "\"");
	            		// The cached form keeps only the realm and token and leaves out the nonce.
	            		// Later requests to this host send it before any challenge.
	            		String authority = "M2Auth realm=\"" + realm + "\", "
	            			+ "token=\"" + token + "\"";
	            		// Cache it in the hashtable
	            		String host = httpRequest.getURI().getHost();
	            		synchronized(authCache) { // Lock cache
	            			AuthCacheEntry ace = new AuthCacheEntry();
	            			ace.status = 0;
	            			ace.authHeader = authority;
	            			authCache.put(host, ace);
	            		}
	            		
	            		// Send the request again with the new header
	            		entity.consumeContent();
	            		// The first response body was consumed just above, which frees its
	            		// connection before the same client sends again. Only one retry is made. A
	            		// second 401 falls through and is delivered as a normal response.
	            		response = httpClient.execute(httpRequest, httpContext);
	                    entity = response.getEntity();

	                    statusCode = response.getStatusLine().getStatusCode();
            		}
            	}
            } 

            // The status is stored but never gates delivery. Error responses still have their
            // headers and body handed over.
            request.setHttpStatusCode(statusCode);

            // Note: Ignoring the response code. We will always try to deliver the output to the developer.
            // Get all headers.
            Header[] headers = response.getAllHeaders();
            // Headers are grouped by name exactly as the server sent them. Repeated names keep
            // their arrival order. The table is only stored when at least one header was present.
            Hashtable<String,List<String>> headerCollection = new Hashtable<String,List<String>>();
            if (headers != null) {
                for (Header header : headers) {
                    if (headerCollection.containsKey(header.getName())) {
                        headerCollection.get(header.getName()).add(header.getValue());
                    } else {
                        List<String> list = new ArrayList<String>();
                        list.add(header.getValue());
                        headerCollection.put(header.getName(), list);
                    }
                }
                if (headerCollection.size() > 0) {
                    request.setResponseHeaders(headerCollection);
                }
            }

            // Date Header Handling:
            headers = response.getHeaders("Date");
            // If there are multiple Date headers, the first one is used.
            if (headers != null && headers.length > 0) {
                // Stored in seconds. A Date of 1,700,000,000,000 ms becomes 1,700,000,000.
                Date value = HttpClientModule.parseDate(headers[0].getValue());
                request.setResponseDate(value.getTime() / 1000);
            }

            // Without an entity there is no body to read
            if (entity == null) {
                request.onComplete();
                return;
            }

            // Get the character set.
            String characterSet = "UTF-8";
            Header contentTypeHeader = entity.getContentType();
            // A missing or empty Content-Type is treated as application/octet-stream, so the body
            // is later read as binary data.
            if (contentTypeHeader == null || contentTypeHeader.getValue().length() == 0) {
                // No content type given: assume this is binary
                response.setHeader("Content-Type", "application/octet-stream");
                contentTypeHeader = response.getFirstHeader("Content-Type");
            }

            // Defaults to UTF-8 when no charset parameter is present. If several elements carry
            // one, the last one wins.
            for (HeaderElement hE : contentTypeHeader.getElements()) {
                if (hE.getParameterByName("charset") != null) {
                    characterSet = hE.getParameterByName("charset").getValue();
                }
            }

            // The length is -1 when the server sends none. A zero length or an abort ends the
            // operation here; an unknown length still goes on to read the body.
            long totalSize = entity.getContentLength();
            request.setContentLength( (int) totalSize);
            if (totalSize == 0 || aborted) {
                request.onComplete();
                return;
            }

            // If we're downloading a file, stream the result directly to disk.
            if (request.getTargetFile() != null) {
                // Make sure the operation completes even when the download throws.
                FileOutputStream os = null;
                FileEntry theTargetFile = request.getTargetFile();
                // FileOutputStream replaces any existing file at the target path.
                File f = new File(theTargetFile.getDevicePath());
                try {
                    os = new FileOutputStream(f);
                    InputStream is;
                    long size;
                    is = entity.getContent();
                    size = entity.getContentLength();
                    byte[] bytes = new byte[4096];
                    int len;
                    long read = 0;
                    float previous = 0f;
                    // Progress goes out at 0, then each time it has grown by more than 5 percent
                    // since the last report, then 1 at the end. For a 100,000-byte body read in
                    // 4096-byte chunks, the first report comes after 8192 bytes (0.08).
                    float percentage = ((float) read) / size;
                    request.onDownloadProgress(0f);
                    while ((len = is.read(bytes)) != -1) {
                        os.write(bytes, 0, len);
                        read += len;
                        percentage = ((float) read) / size;
                        if (percentage - previous > 0.05) {
                            request.onDownloadProgress(percentage);
                            previous = percentage;
                        }
                    }
                    request.onDownloadProgress(1);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    request.setStatus(HttpOperation.FILESYSTEM_NOT_AVAILABLE);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    request.setStatus(HttpOperation.FILESYSTEM_NOT_WRITEABLE);
                } catch (IOException e) {
                    e.printStackTrace();
                    request.setStatus(HttpOperation.UNKNOWN_ERROR);
                } finally {
                    // Close streams.
                    if (os != null) {
                        os.close();
                    }

                    // Notify developer that the operation has finished.
                    request.onComplete();
                }
            } else if (!aborted) {
                // Get the content type and check what type to parse.
                String contentType = contentTypeHeader.getElements()[0].getName();
                // A negative code means the content type is not one of HttpOperation's body type
                // names. In that case, the literal type checks below decide how the body is
                // parsed.
                int parseType = HttpOperation.getBodyTypeCode(contentType);

                // When parsing is turned off, every body is delivered as text whatever its type.
                if (request.shouldParseReceivedData()) {
                	if(parseType < 0 && (contentType.equalsIgnoreCase("text/plain") || contentType.equalsIgnoreCase("text/html"))) {
                		readTextResponse(entity, characterSet, totalSize, request);
                	} else if(parseType == HttpOperation.BODY_TEXT_PLAIN) {
	                    // Read the result as text.
	                    readTextResponse(entity, characterSet, totalSize, request);
	                } else if (parseType < 0 && (contentType.equalsIgnoreCase("application/json") || contentType.equalsIgnoreCase("text/javascript")) || parseType == HttpOperation.BODY_APPLICATION_JSON) {
	                    // Parse JSON. We either expected it or the content type told us so.
	                    parseJsonResponse(entity, characterSet, totalSize, request);
	                } else if (parseType < 0 && (contentType.equalsIgnoreCase("application/xml") || contentType.equalsIgnoreCase("text/xml")) || parseType == HttpOperation.BODY_APPLICATION_XML) {
	                    // Parse XML. We either expected it or the content type told us so.
	                    parseXmlResponse(entity, characterSet, totalSize, request);
	                } else if (contentType.equalsIgnoreCase("image/jpeg") 
	                		|| contentType.equalsIgnoreCase("image/jpg")
	                        || contentType.equalsIgnoreCase("image/png") 
	                        || contentType.equalsIgnoreCase("image/gif")) {
	                    // Cache the bytes. They will be decoded by a reader.
	                    cacheBytes(entity, totalSize, request);
	                } else if ( contentType.equalsIgnoreCase("application/octet-stream")) {
	                    // Binary data is read here on the http thread
	                    readTextToRequest(entity, totalSize, request);                                           
	                } else {
	                    LogDispatcher.logError(logTag, "We received data of a type we do not know how to process." + contentType);
	                    reportError(HttpOperation.INVALID_DATA_STATUS);
	                }
                } else {                	
                    readTextResponse(entity, characterSet, totalSize, request);
                }
            }
        } catch (ClassCastException e) {
            LogDispatcher.logWarning(logTag, "Cast exception.", e);
            reportError(HttpOperation.ERROR_STATUS);
        } catch (ClientProtocolException e) {
            // Something went wrong when processing the request.
            LogDispatcher.logWarning(logTag, "HTTP protocol error", e);
            reportError(HttpOperation.ERROR_STATUS);

        } catch (ConnectTimeoutException e) {
            // The operation timed out
            LogDispatcher.logWarning(logTag, "HTTP timeout error", e);
            reportError(HttpOperation.NETWORK_TIMEOUT_STATUS);
        } catch (SocketException e) {
            // The connection broke while transferring.
            if (!aborted) {
                LogDispatcher.logWarning(logTag, "HTTP socket error", e);
            }
            reportError(HttpOperation.NETWORK_ERROR_STATUS);

        } catch (IOException e) {
            if (!aborted) {
                LogDispatcher.logWarning(logTag, "HTTP I/O error", e);
            }
            reportError(HttpOperation.NETWORK_ERROR_STATUS);

        } catch (Throwable e) {
            // Unexpected error: logged and reported as a failed request.
            LogDispatcher.logDebug(logTag, "Catching a throwable here... Report and FIX in runtime ", e);
            reportError(HttpOperation.ERROR_STATUS);
            
        } finally {
            // Release the entity content.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
    }

    /**
     * If we have set a custom WebView as User Agent, handle it here.
     */
    private String getWebViewUserAgent() {
        // We cache this; we only need to set it once.
        // We have a custom lock to make sure we only do this once.
        if (webViewUserAgent == null) {
            // The second null check under the lock makes concurrent callers fetch the WebView user
            // agent only once. A null result is fetched again on the next call.
            userAgentLock.lock();
            if (webViewUserAgent == null) {
                webViewUserAgent = M2ActiveClient.getInstance().getWebViewUserAgent();
            }
            userAgentLock.unlock();
        }
        return webViewUserAgent;
    }

    private void cacheBytes(HttpEntity entity, long totalSize, ProgressListener listener) throws IOException {
        // Get the response bytes.
        InputStream is = entity.getContent();
        int size = (int) entity.getContentLength();
        byte[] data;

        if (!aborted) {
            // With a known length, the body is read straight into an exact-size array. A stream
            // that ends early is closed and the method returns without storing data or calling
            // onComplete.
            if (size > 0) {
                // If the server deliver the content length we do the simplest
                // byte[] array possible. Copy it in first and then wrap.
                data = new byte[size];
                for (int index = 0; index < size;) {
                	int read = is.read(data, index, size - index);
                    
                    if(read == -1) {
                    	is.close();
                    	return;
                    }  else {
                    	index += read;
                    }
                }
            } else {
                // If the server does NOT report the length,
                // we need to copy into a stream first.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                // Without a length, reading continues until read() returns -1 (or 0).
                int len = 0;
                do {
                    // read() returns the number of bytes read, or -1 if the end of the stream has been reached
                    len = is.read(buffer);
                    if (len > 0) {
                        bos.write(buffer, 0, len);
                    }
                } while (len > 0);
                data = bos.toByteArray();
                bos.close();
            }

            // We need a string identifier for caching purposes.
            String url = request.getUrl();
            if (url.startsWith("http://")) {
                url = url.substring(7);
            }
            if (url.startsWith("https://")) {
                url = url.substring(8);
            }

            // Hand the bytes to the image manager under the url identifier.
            if (!aborted){
	            // The received data is the cache name, not the bytes. A decode failure still
	            // completes, with INVALID_DATA_STATUS.
	            request.setReceivedData((Object) url);
	            if (ImageManager.getInstance().decodeNamedImage(url, data) == null) {
	                request.setStatus(HttpOperation.INVALID_DATA_STATUS);
	            }
	            request.onComplete();
            }
        }

        // Close streams.
        is.close();
    }

    /**
     * Only HttpPostOperation carries a body. Only PUT and POST attach it to the request.
     */
    private HttpEntity buildRequestEntity() {
        // Only if we are doing POST do we add this stuff.
        if (this.request instanceof HttpPostOperation) {
            HttpPostOperation postOperation = (HttpPostOperation) this.request;
            if (postOperation.getBodyType() == HttpOperation.BODY_MULTIPART_FORM_DATA) { // multipart
                return buildMultipartEntity(postOperation);
                
            } else if (postOperation.getBodyType() == HttpOperation.BODY_WWW_FORM_URLENCODED) { // form encoded
                return buildFormEntity(postOperation);

            } else if (postOperation.getBodyType() == HttpOperation.BODY_TEXT_PLAIN) {
                // Simply send a string.
                try {
                    // A plain text body and a body bundle are mutually exclusive, and having both
                    // is reported as INVALID_BODY_STATUS. With neither, no entity is sent.
                    if (postOperation.getBodyBundle() != null) {
                        // Careful human. You cannot use both.
                        reportError(HttpOperation.INVALID_BODY_STATUS);
                    } else {
                        // Use the entity build in to Java. No messing around.
                        if (postOperation.getBody() == null) {
                            // Silently return.
                            return null;
                        } else {
                            StringEntity entity = new StringEntity(postOperation.getBody(), HTTP.UTF_8);

                            String contentType = postOperation.getBodyContentType();
                            if (contentType != null) {
                                // A custom content type gets the charset appended. "text/csv"
                                // becomes "text/csv; charset=UTF-8".
                                entity.setContentType(contentType + "; charset=UTF-8");
                            } else {
                                entity.setContentType("text/plain; charset=UTF-8");
                            }
                            return entity;
                        }
                    }
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    // Should never get here as the encoding is hard coded.
                    reportError(HttpOperation.INVALID_BODY_STATUS);
                }
            } else if (postOperation.getBodyType() == HttpOperation.BODY_APPLICATION_JSON) {
                try {
                    // Build JSON string.
                    if (postOperation.getBody() != null) {
                        // Careful human. You cannot use both.
                        reportError(HttpOperation.INVALID_BODY_STATUS);
                    } else {
                        // If the body bundle is null, just silently return
                        if (postOperation.getBodyBundle() == null) {
                            return null;
                        } else {
                            // Use the entity build in to Java. No messing around.
                            Object json = luaToJson(postOperation.getBodyBundle());
                            StringEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);

                            String contentType = postOperation.getBodyContentType();
                            if (contentType != null) {
                                entity.setContentType(contentType + "; charset=UTF-8");
                            } else {
                                entity.setContentType("application/json; charset=UTF-8");
                            }
                            return entity;
                        }
                    }
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    // Should never get here as the encoding is hard coded.
                } catch (JSONException e2) {
                    reportError(HttpOperation.INVALID_BODY_STATUS);
                }
            } else if (postOperation.getBodyType() == HttpOperation.BODY_APPLICATION_XML) {
                // If we work around a body string, report error!
                // Build XML string.
                if (newXmlDocument() != null) {
                    StringWriter writer = new StringWriter();
                    XmlSerializer serializer = Xml.newSerializer();

                    try {
                        if (postOperation.getBody() != null) {
                            reportError(HttpOperation.INVALID_BODY_STATUS);
                        } else {
                            // If the body bundle is null, just silently return
                            if (postOperation.getBodyBundle() == null) {
                                return null;
                            } else {
                                // Use the entity build in to Java. No messing around.
                                serializer.setOutput(writer);
                                serializer.startDocument(HTTP.UTF_8, true);
                                writeLuaTable(serializer, postOperation.getBodyBundle());
                                serializer.endDocument();

                                String xmlString = writer.toString();
                                StringEntity entity = new StringEntity(xmlString, HTTP.UTF_8);
                                LogDispatcher.logVerbose(logTag, "XML string: " + xmlString);

                                String contentType = postOperation.getBodyContentType();
                                if (contentType != null) {
                                    entity.setContentType(contentType + "; charset=UTF-8");
                                } else {
                                    entity.setContentType("application/xml; charset=UTF-8");
                                }
                                return entity;

                            }
                        }
                    } catch (IllegalArgumentException e) {
                        LogDispatcher.logWarning(logTag, "Not possible to convert LUA to XML", e);
                        reportError(HttpOperation.INVALID_BODY_STATUS);
                    } catch (IllegalStateException e) {
                        LogDispatcher.logWarning(logTag, "Not possible to convert LUA to XML", e);
                        reportError(HttpOperation.INVALID_BODY_STATUS);
                    } catch (IOException e) {
                        LogDispatcher.logWarning(logTag, "Not possible to convert LUA to XML", e);
                        reportError(HttpOperation.INVALID_BODY_STATUS);
                    }
                } else {
                    reportError(HttpOperation.INVALID_BODY_STATUS);
                }
            } else if (postOperation.getBodyType() == HttpOperation.BODY_MULTIPART_FORM_DATA) {
                // Build multipart entity.
                throw new RuntimeException("Multipart not supported yet");
            }
        }
        return null;
    }

    public Document newXmlDocument() {
        // One DocumentBuilder is shared by all tasks, so both its creation and newDocument() run
        // under the lock. A failed creation leaves it null, and the next call tries again.
        synchronized (documentBuilderLock) {

            if (documentBuilder == null) {
                try {
                    documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (FactoryConfigurationError e) {
                    e.printStackTrace();
                }
            }

            if (documentBuilder != null) {
                return documentBuilder.newDocument();
            } else {
                return null;
            }
        }
    }

    /**
     * Two passes are needed because attributes must be written before any text or child tag of the
     * element the caller opened. Plain values become attributes. The key "xmlelementvalue" becomes
     * the element's text. Table values become child elements.
     */
    private void writeLuaTable(XmlSerializer serializer, LuaTable table) throws IOException {
        for (Object key : table.keys()) {
            String theKey = BaseLib.rawTostring(key);
            Object value = table.rawget(key);

            // If the value is a table then this is an XML element, just write
            // out the value.
            if (!theKey.equals("xmlelementvalue") && !(value instanceof LuaTable)) {

                // Write all plain key/values as attributes
                serializer.attribute("", theKey, toStringValue(value));
            }
        }

        for (Object key : table.keys()) {
            String theKey = BaseLib.rawTostring(key);
            Object value = table.rawget(key);

            // If the key is xmlelementvalue write the XML value
            if (theKey.equals("xmlelementvalue")) {
                writeXmlValue(serializer, value);
            // If the value is a table then we will write a new XML object
            } else if (value instanceof LuaTable) {

                LuaTable item = (LuaTable) value;

                // An array table repeats the key's tag once per entry. {item = {"a", "b"}} writes
                // <item>a</item><item>b</item>.
                if (isArrayTable(item)) {

                    // Write key, value pairs in this element
                    for (int i = 0; i < item.keys().length; i++) {

                        // Keys start at 1 for tables and array tables
                        Object currEntry = item.rawget((double) (i + 1));

                        // Start the tag with the name of the key {@code<TABLE>}
                        serializer.startTag("", theKey);

                        // If this is a nested table, go in recursive mode
                        if (currEntry instanceof LuaTable) {
                            writeLuaTable(serializer, (LuaTable) currEntry);
                            // Otherwise just write this value to the XML
                        } else {
                            writeXmlValue(serializer, currEntry);
                        }
                        serializer.endTag("", theKey);
                    }
                } else {
                    // Start the tag with the name of the key
                    // {@code<TABLE>}
                    serializer.startTag("", theKey);
                    // Go in recursive mode
                    writeLuaTable(serializer, item);
                    serializer.endTag("", theKey);
                }
            }
        }

    }

    private void writeXmlValue(XmlSerializer serializer, Object value) throws IOException {
        // Write the value, e.g. {@code<TITLE>value-of-the-title</TITLE>}
        serializer.text(toStringValue(value));
    }

    private String toStringValue(Object value) {
        // Booleans use toString()
        if (value instanceof Boolean) {
            return ((Boolean) value).toString();
        // For null use 'null', since a null object won't have toString method
        } else if (value == null) {
            // Nil is written as the text "null".
            return "null";
        // Other Lua values are converted by the Lua string conversion
        } else {
            return BaseLib.rawTostring(value);
        }
    }

    /**
     * Converts a Lua table to a JSON object, recursively. The function is tolerant of empty tables (will be treated as
     * objects).
     * 
     * @param luaTable the table to convert
     * @return a JSONArray for array tables, otherwise a JSONObject
     * @throws JSONException If a key cannot be converted to a string.
     */
    public static Object luaToJson(LuaTable luaTable) throws JSONException {
        Object result;
        if (isArrayTable(luaTable)) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < luaTable.keys().length; i++) {
                Object value = luaTable.rawget((double) (i + 1));
                if (value instanceof LuaTable) {
                    value = RequestTask.luaToJson((LuaTable) value);
                }
                jsonArray.put(value);
            }
            result = jsonArray;
        } else {
            JSONObject jsonObj = new JSONObject();
            for (Object key : luaTable.keys()) {
                String stringKey;
                stringKey = BaseLib.rawTostring(key);
                if (stringKey instanceof String) {
                    Object value = luaTable.rawget(key);
                    if (value instanceof LuaTable) {
                        value = RequestTask.luaToJson((LuaTable) value);
                    }
                    jsonObj.put(stringKey, value);
                } else {
                    throw new JSONException("Lua table contains non-string key, unable to convert to JSON");
                }
            }
            result = jsonObj;
        }
        return result;
    }

    private static boolean isArrayTable(LuaTable luaTable) {
        int nrKeys = 0;
        double maxNr = 0;
        // Lua-arrays start with position 1.
        for (int i = 0; i < luaTable.keys().length; i++) {
            if (luaTable.keys()[i] instanceof Double) {
                nrKeys++;
                double value = (Double) luaTable.keys()[i];
                if (value > maxNr) {
                    maxNr = value;
                }
                if (value < 1) {
                    // Contains a negative number, or zero. Is not an array.
                    return false;
                }
            } else {
                // Contains a non-double/non-integer key. Is not an array.
                return false;
            }
        }
        // Keys must all be Doubles of at least 1, and their count must equal the largest key. Keys
        // 1, 2, 3 give 3 == 3, an array. Keys 1, 2, 4 give 3 != 4, not an array. An empty table
        // has 0 keys and is never an array.
        return nrKeys == maxNr && nrKeys > 0;
    }

    /**
     * If any form pair carries a file or media item, the whole form is sent as multipart.
     * Otherwise the pairs are URL-encoded in UTF-8.
     */
    private HttpEntity buildFormEntity(HttpPostOperation postOperation){
        Object form = null;
        ArrayList<HttpOperation.NameValuePair> formParameters = postOperation.getFormParameters();

        boolean containsFiles = false;
        for (HttpOperation.NameValuePair pair : formParameters) {
            containsFiles = containsFiles|| pair.targetFile != null || pair.androidFile != null;
        }
        if (containsFiles) {
            return buildMultipartEntity(postOperation);
        }
        List<org.apache.http.NameValuePair> actualFormParams = new LinkedList<org.apache.http.NameValuePair>();
        for (HttpOperation.NameValuePair pair : formParameters) {
            actualFormParams.add(new BasicNameValuePair(pair.name, pair.value));
        }
        try {
            form = new UrlEncodedFormEntity(actualFormParams, "UTF-8");
            ((UrlEncodedFormEntity) form).setContentType("application/x-www-form-urlencoded; charset=UTF-8");
        } catch (UnsupportedEncodingException e) {
            form = null;
        }
        return form==null? null : (UrlEncodedFormEntity) form;
    }

    private HttpEntity buildMultipartEntity(HttpPostOperation postOperation) {
        ArrayList<HttpOperation.NameValuePair> formParameters =  postOperation.getFormParameters();
        MultipartEntity multi = new MultipartEntity(null,null, Charset.forName("UTF-8"));
        // One pair can add a text part, a file part and a media part, all under the same name.
        // Text parts are only added for non-null values.
        for (HttpOperation.NameValuePair pair : formParameters) {
            if (pair.value != null) {
                try {
                    multi.addPart(pair.name, new StringBody(pair.value, Charset.forName("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    // Should never get here as the encoding is hard coded.
                }
            }
            if(pair.targetFile != null) {
    			File f = pair.targetFile.getFile();
    	    	multi.addPart(pair.name, new FileUploadBody(f, pair.targetFile.getMimeType(), f.getName(), postOperation));
            }
            if(pair.androidFile != null) {
            	int mediaType = pair.androidFile.getType();
            	// A photo is streamed as JPEG and named after the field, so "avatar" is sent as
            	// "avatar.jpg". Any other media type is sent from its file as video/mp4.
            	if(mediaType == ImageSource.MEDIATYPE_PHOTO) { // JPEG image, uploaded from its stream
            		String name = pair.name + ".jpg";
            		multi.addPart(pair.name, new StreamUploadBody(pair.androidFile.openInputStream(), "image/jpeg", name, postOperation));
            	} else { // Stored in file, for videos
            		File f = pair.androidFile.getMediaFile().getFile();
                	multi.addPart(pair.name, new FileUploadBody(f, "video/mp4", f.getName(), postOperation));
            	} 
            }
        }
        return multi;
    }
    
    /**
     * Will read the incoming entity response and build up a byte array. The byte array is wrapped in a ByteArray
     * object and handed to the operation.
     * 
     * @throws IOException
     */
    private void readTextToRequest(HttpEntity entity, long totalSize, HttpOperation request) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream sb;
        // A known length presizes the buffer. The raw bytes are then handed over wrapped in a
        // ByteArray.
        if (totalSize > 0) {
            sb = new ByteArrayOutputStream((int) totalSize);
        } else {
            sb = new ByteArrayOutputStream();
        }

        InputStream ir;
        ir = entity.getContent();
        int read;
        do {
            read = ir.read(buffer);
            if (-1 != read) {
                sb.write(buffer, 0, read);
            }
        } while (-1 != read);
        
        ByteArray ba = new ByteArray(sb.toByteArray());
        request.setReceivedData(ba);
        request.onComplete();
    }

    /**
     * Reads the response entity as text and stores it on the request.
     * 
     * @throws IOException
     */
    private void readTextResponse(HttpEntity entity, String characterSet, long totalSize, ProgressListener listener) throws IOException {
        // Read the result into a string in a very standard way.
        // (Synchronized call, waits until the entity is fully buffered)
        char[] buffer = new char[1024];
        StringBuffer sb;
        if (totalSize > 0) {
            sb = new StringBuffer((int) totalSize);
        } else {
            sb = new StringBuffer();
        }

        InputStreamReader ir;
        // A null charset falls back to the platform default.
        if (characterSet != null) {
            ir = new InputStreamReader(entity.getContent(), characterSet);
        } else {
            ir = new InputStreamReader(entity.getContent());
        }
        int read;
        do {
            read = ir.read(buffer);
            if (-1 != read) {
                sb.append(buffer, 0, read);
            }
        } while (-1 != read);
        String result = sb.toString();

        request.setRawTextData(result);
        request.setReceivedData((Object) result);

        request.onComplete();
    }

    /**
     * Reads the response as JSON, reporting errors. Note that the developer API wants a LUA table, so a
     * conversion will be performed, from the JSON to LUA.
     */
    private void parseJsonResponse(HttpEntity entity, String characterSet, long totalSize, ProgressListener listener) throws IOException {
    	InputStreamReader ir = null;
    	try {
	        Object json = null;
	        char[] buffer = new char[1024];
	        try {
	            StringBuffer sb;
	            if (totalSize > 0) {
	                sb = new StringBuffer((int) totalSize);
	            } else {
	                sb = new StringBuffer();
	            }
	            ir = new InputStreamReader(entity.getContent(), characterSet);
	            int read;
	            do {
	                read = ir.read(buffer);
	                if (-1 != read) {
	                    sb.append(buffer, 0, read);
	                }
	            } while (-1 != read);
	
	            String result = sb.toString();
	            request.setRawTextData(result);
	            // Check if it starts with array or map indicator.
	            try {
	                int mappos = result.indexOf('{');
	                int arraypos = result.indexOf('[');
	
	                // The prefix up to the first bracket must be whitespace plus that bracket. For
	                // "  [{\"a\":1}]", mappos is 3 and "  [{" fails the object test, while
	                // arraypos is 2 and "  [" passes, so the body is parsed as a JSONArray.
	                if (mappos > -1 && result.substring(0, mappos + 1).matches("^\\s*\\{(.|\\s)*?")) {
	                    json = new JSONObject(result);
	                } else if (arraypos > -1 && result.substring(0, arraypos + 1).matches("^\\s*\\[(.|\\s)*?")) {
	                    json = new JSONArray(result);
	                } else {
	                    // A body that starts with neither bracket is marked invalid, and no
	                    // received data is set.
	                    request.setStatus(HttpOperation.INVALID_DATA_STATUS);
	                }
	
	                if (json != null) {
	                    request.setReceivedData((LuaTable) jsonToLua(json));
	                }
	            } catch (JSONException e) {
	                request.setStatus(HttpOperation.INVALID_DATA_STATUS);
	                LogDispatcher.logWarning(logTag, "JSON ERROR: ", e);
	            }
	
	            request.onComplete();
			} catch (Exception e) {
	            request.setStatus(HttpOperation.INVALID_DATA_STATUS);
	            LogDispatcher.logWarning(logTag, "JSON ERROR: ", e);
	            request.onComplete();
			}
    	} finally {
    		if(ir != null)
				ir.close();
    	}
    }

    /**
     * Reads the response as XML, reporting errors. Note that the developer API wants a LUA table, so a
     * conversion will be performed, from the XML to LUA.
     */
    private void parseXmlResponse(HttpEntity entity, String characterSet, long totalSize, ProgressListener listener) throws IOException {
    	InputStreamReader ir = null;
    	try {
	        char[] buffer = new char[1024];
	        StringBuffer sb;
	        if (totalSize > 0) {
	            sb = new StringBuffer((int) totalSize);
	        } else {
	            sb = new StringBuffer();
	        }
	        ir = new InputStreamReader(entity.getContent(), characterSet);
	        int read;
	        // Read the result out.
	        do {
	            read = ir.read(buffer);
	            if (-1 != read) {
	                sb.append(buffer, 0, read);
	            }
	        } while (-1 != read);
	        String result = sb.toString();
	        request.setRawTextData(result);
	
	        XmlResponseHandler handler = new XmlResponseHandler();
	        SAXParser parser = null;
	
	        // Create the parser under a static lock.
	        synchronized (saxFactoryLock) {
	            if (saxParserFactory == null) {
	                saxParserFactory = SAXParserFactory.newInstance();
	            }
	            try {
	                parser = saxParserFactory.newSAXParser();
	            } catch (ParserConfigurationException e) {
	                e.printStackTrace();
	                request.setStatus(HttpOperation.UNKNOWN_ERROR);
	            } catch (SAXException e) {
	                e.printStackTrace();
	                request.setStatus(HttpOperation.UNKNOWN_ERROR);
	            }
	        }
	
	        // Parse errors mark the data invalid, but whatever the handler built before the error
	        // is still delivered.
	        if (parser != null) {
	            try {
	            	ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes("UTF-8"));
	            	InputStreamReader isr = new InputStreamReader(bais);
	                parser.parse(new InputSource(isr), handler);
	            } catch (SAXParseException e) {
	                LogDispatcher.logWarning(logTag, "SAX parse error : " + e.getMessage());
	                LogDispatcher.logWarning(logTag, "Line: " + e.getLineNumber());
	                LogDispatcher.logWarning(logTag, "Col : " + e.getColumnNumber(), e);
	                request.setStatus(HttpOperation.INVALID_DATA_STATUS);
	            } catch (SAXException e) {
	                LogDispatcher.logWarning(logTag, "SAX error", e);
	                request.setStatus(HttpOperation.INVALID_DATA_STATUS);
	            }
	        }
	
	        request.setReceivedData(handler.getCurrent());
	        request.onComplete();
    	} finally {
    		if(ir != null) 
				ir.close();
    	}
    }

    /**
     * Converts Java objects to LUA which are compatible with our developer API.
     */
    @SuppressWarnings("unchecked")
    public static Object jsonToLua(Object value) throws JSONException {
        // JSON null becomes Lua nil.
        if (value == JSONObject.NULL) {
            value = null;
        } else if (value instanceof JSONObject) {
            JSONObject jObj = (JSONObject) value;
            LuaTable table = new LuaTableImpl(jObj.length());
            Iterator<String> it = jObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object jVal = jObj.get(key);
                Object lVal = jsonToLua(jVal);
                table.rawset(key, lVal);
            }
            value = table;
        } else if (value instanceof JSONArray) {
            JSONArray jArray = (JSONArray) value;
            LuaTable table = new LuaTableImpl(jArray.length());
            for (int i = 0; i < jArray.length(); ++i) {
                // Null array entries are skipped, but the other entries keep their positions. [1,
                // null, 3] becomes {1 = 1, 3 = 3}.
                if (!jArray.isNull(i)) {
                    Object jValue = jArray.get(i);
                    Object lValue = jsonToLua(jValue);
                    // In Lua, table indexes start with 1, instead of 0, and
                    // they are always numbers, so we don't even try with Strings.
                    table.rawset(Double.valueOf(i + 1), lValue);
                }
            }
            value = table;
        } else if (value instanceof Short) {
            value = (double) ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            value = (double) ((Integer) value).intValue();
        } else if (value instanceof Long) {
            // Every number becomes a Lua double, so longs above 2^53 lose precision.
            // 9007199254740993 becomes 9007199254740992.
            value = (double) ((Long) value).longValue();
        } else if (value instanceof Double || value instanceof String || value instanceof Boolean) {
            // Leave as is.
        } else {
            // Unsupported types are logged and converted to nil rather than failing the whole
            // conversion.
            LogDispatcher.logWarning(logTag, "JSON-LUA conversion failure: value = " + value.getClass().getName());
            value = null;
        }
        return value;
    }

    /**
     * check == true only sets the flag. Otherwise the client, once created, is also shut down on a
     * background task so that a blocked read can end.
     */
    public void abort(boolean check) {
        aborted = true;

        // Shut the client down in a background task.
        if (!check && this.httpClient != null) {
            ShutdownTask cleanup = new ShutdownTask(this);
            cleanup.execute();
        }
    }

    /**
     * onComplete is always called. The status is only overwritten when the task has not been
     * aborted.
     */
    private void reportError(int errorCode) {
        // If we are aborting we don't report this.
        if (!aborted) {
            request.setStatus(errorCode);
        }
        request.onComplete();
    }

    /**
     * Builds the application's User-Agent string.
     * 
     * @return the User-Agent string
     */
    public String buildAppUserAgent() {

        String appName = M2ActiveClient.getInstance().getApplicationContext().getPackageName();
        String appOSType = PlatformModule.getPlatformName();
        String appVersion = AppConfig.getInstance().getAppVersion();

        String appVersionStr = "" + appVersion;

        String deviceType = PlatformModule.getProductName();
        String osVersion = PlatformModule.getOsVersion();

        // The format is package/platform/version/0.0/product/OS version. A null app version
        // appears as "null".
        return appName + "/" + appOSType + "/" + appVersionStr + "/" + "0.0" + "/" + deviceType + "/" + osVersion;
    }

}
