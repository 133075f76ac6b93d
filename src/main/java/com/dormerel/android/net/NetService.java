/*
 * Provides the reader app's one shared HTTP access point. init creates the instance, attaches a
 * retry handler and reads the active network; get returns that instance, so init must run first or
 * get returns null. makeHttpGet sends API calls through a proxied client when updateNetworkInfo
 * found a WAP access point, and through a direct client otherwise; each client is built on first
 * use and cached. Book info and catalogs come back as gzip-compressed protobuf, while update,
 * message and feedback calls go through getHtmlCode on HttpURLConnection and parse JSON.
 * downloadFileByUrl raises the retry limit through tmpRetryCount, which the shared retry handler
 * reads.
 */
package com.dormerel.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.MUpdateInfo;
import com.dormerel.android.pojo.MessageInfo;
import com.dormerel.android.protobuf.MbookCmreadProtobuf;
import com.dormerel.android.utils.FileUtil;
import com.dormerel.android.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络统一管理类 该类为单例模式.
 * 
 */
public class NetService {
	private static final String TAG = "NetService";

	// 阅读网络地址
	public static final String Url = "http://reader.novel.example/";
	public static final String API = "http://reader.novel.example/api.aspx";
	public static final String API_URL = "http://203.0.113.10:801/api/";

	public static final String CTWAP = "ctwap";
	public static final String UNIWAP = "uniwap";
	public static final String CMWAP = "cmwap";

	public static final String CTWAP_USERNAME = "ctwap@mycdma.cn";
	public static final String CTWAP_PASSWORD = "vnet.mobi";

	private HttpRequestRetryHandler retryHandler;

	/**
	 * Retry limit that overrides the default: 0 means the handler's built-in limit of 5, and
	 * downloadFileByUrl sets it to 6 for the length of one download.
	 */
	private int tmpRetryCount = 0;

	private int pkg_id;

	private static NetService mInstance;

	/**
	 * Result code of the last addNewFeedback call, kept after the call returns.
	 */
	public int ret;

	/**
	 * Set only by updateNetworkInfo; the synchronized getters below read these flags.
	 */
	private boolean mNetworkAvailable;

	private boolean mShouldUseProxy;

	private boolean mIsUseCmwap;

	private boolean mIsUseCtwap;

	private boolean mIsUseUniwap;

	/**
	 * Built lazily, one per getter, and reused for every later request, so their settings are
	 * fixed when first built.
	 */
	private DefaultHttpClient httpClient;
	private DefaultHttpClient httpClientPort80;
	private DefaultHttpClient httpClientProxy;

	/**
	 * Receives the fraction of bytes read so far, from 0 to 1, during downloadFileByUrl.
	 */
	public static interface OnProgressUpdateListener {
		public void onProgressUpdate(float progress);
	}

	private NetService(int pkg_id) {
		this.pkg_id = pkg_id;
	}

	/**
	 * 初始化网络服务
	 * 
	 * @param pkg_id
	 *            包ID
	 * @param context
	 *            上下文
	 */
	public synchronized static void init(int pkg_id, Context context) {
		// Only the first call does anything; later calls ignore their pkg_id and context and do
		// not refresh the network flags.
		if (mInstance == null) {
			mInstance = new NetService(pkg_id);
			mInstance.retryHandler = new HttpRequestRetryHandler() {

				@Override
				public boolean retryRequest(IOException exception,
						int executionCount, HttpContext context) {
					// A retry is allowed while executionCount is at most the limit, which is
					// tmpRetryCount when positive and 5 otherwise; with tmpRetryCount 6, a seventh
					// execution count stops retrying.
					if (mInstance.tmpRetryCount > 0) {
						if (executionCount > mInstance.tmpRetryCount) {
							// Do not retry if over max retry count
							return false;
						}
					} else {
						if (executionCount > 5) {
							// Do not retry if over max retry count
							return false;
						}
					}
					// Only timeouts, dropped responses and socket errors are retried; any other
					// IOException fails the request at once.
					if (exception instanceof SocketTimeoutException) {
						// Timeout
						return true;
					} else if (exception instanceof ConnectTimeoutException) {
						// Connection timeout
						return true;
					} else if (exception instanceof NoHttpResponseException) {
						// Retry if the server dropped connection on us
						return true;
					} else if (exception instanceof SocketException) {
						// Usually a connection reset exception
						return true;
					}
					return false;
				}
			};
			// Reads the network state once at startup so shouldUseProxy has a value before the
			// first request.
			mInstance.updateNetworkInfo(context);
		}
	}

	/**
	 * 获取网络服务实例
	 * 
	 * @return
	 */
	public static NetService get() {
		return mInstance;
	}

	/**
	 * 获取一个访问80端口的HttpClient
	 * 
	 * @return HttpClient
	 */
	public HttpClient getHttpClientPort80() {
		// 30-second connect and read timeouts and a 1 KB socket buffer; only the plain http scheme
		// on port 80 is registered.
		if (mInstance.httpClientPort80 == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpConnectionParams.setSocketBufferSize(params, 1024);
			HttpConnectionParams.setTcpNoDelay(params, true);

			HttpParams mangrParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(mangrParams, HttpVersion.HTTP_1_1);
			// GBK is the default charset for request content sent through this client.
			HttpProtocolParams.setContentCharset(mangrParams, "GBK");
			HttpProtocolParams.setUseExpectContinue(mangrParams, true);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(mangrParams, registry);
			mInstance.httpClientPort80 = new DefaultHttpClient(manager, params);
			mInstance.httpClientPort80.setHttpRequestRetryHandler(mInstance.retryHandler);
		}
		return mInstance.httpClientPort80;

	}

	/**
	 * 获取一个访问默认端口的HttpClient
	 * 
	 * @return HttpClient
	 */
	public HttpClient getHttpClientGeneral() {
		// Same setup as the port-80 client but with an 8 KB buffer; makeHttpGet and
		// downloadFileByUrl use it when no proxy is needed.
		if (mInstance.httpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpConnectionParams.setTcpNoDelay(params, true);

			HttpParams mangrParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(mangrParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(mangrParams, "GBK");
			HttpProtocolParams.setUseExpectContinue(mangrParams, true);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(mangrParams, registry);
			mInstance.httpClient = new DefaultHttpClient(manager, params);
			mInstance.httpClient.setHttpRequestRetryHandler(mInstance.retryHandler);
		}
		return mInstance.httpClient;
	}

	/**
	 * 获取一个访问代理的HttpClient
	 * 
	 * @return HttpClient
	 */
	public HttpClient getHttpClientProxy() {
		if (mInstance.httpClientProxy == null) {

			// Takes the system proxy; when none is set, a fixed gateway address is picked by
			// carrier, and a port of zero or less becomes 80.
			String proxyHost = Proxy.getDefaultHost();
			if (StringUtil.isEmpty(proxyHost)) {
				if (mIsUseCtwap) {
					proxyHost = "10.0.0.200";
				} else {
					proxyHost = "10.0.0.172";
				}
			}
			int proxyPort = Proxy.getDefaultPort();
			if (proxyPort <= 0) {
				proxyPort = 80;
			}

			HttpParams params = new BasicHttpParams();
			// DEFAULT_PROXY sends every request of this client through the chosen proxy host.
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpConnectionParams.setTcpNoDelay(params, true);

			HttpParams mangrParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(mangrParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(mangrParams, "GBK");
			HttpProtocolParams.setUseExpectContinue(mangrParams, true);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(mangrParams, registry);
			mInstance.httpClientProxy = new DefaultHttpClient(manager, params);
			mInstance.httpClientProxy.setHttpRequestRetryHandler(retryHandler);
			// Only the ctwap access point gets proxy credentials, and they apply to any host and
			// realm.
			if (mIsUseCtwap) {
				// 设置代理的用户名密码
				UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(CTWAP_USERNAME, CTWAP_PASSWORD);
				mInstance.httpClientProxy.getCredentialsProvider().setCredentials(AuthScope.ANY, usernamePasswordCredentials);
			}
		}
		return mInstance.httpClientProxy;
	}

	/**
	 * 更新网络信息
	 * 
	 * @param context
	 */
	public void updateNetworkInfo(Context context) {
		// The carrier flags are recomputed only while connected; with no active connection just
		// mNetworkAvailable changes and the earlier carrier flags stay as they were.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			mNetworkAvailable = false;
		} else {
			int networkType = info.getType();
			if (networkType == ConnectivityManager.TYPE_MOBILE) {
				// For mobile networks getExtraInfo holds the access point name, compared
				// case-sensitively: "cmwap" turns the proxy on, any other name leaves it off.
				mIsUseCmwap = CMWAP.equals(info.getExtraInfo());
				mIsUseCtwap = CTWAP.equals(info.getExtraInfo());
				mIsUseUniwap = UNIWAP.equals(info.getExtraInfo());
				mShouldUseProxy = mIsUseCmwap || mIsUseCtwap || mIsUseUniwap;
			} else {
				mIsUseCmwap = false;
				mIsUseCtwap = false;
				mIsUseUniwap = false;
				mShouldUseProxy = false;
			}
			mNetworkAvailable = true;
		}
	}

	/**
	 * 获取网络是否可用变量
	 * 
	 * @return
	 */
	public synchronized boolean isNetworkAvailable() {
		return mNetworkAvailable;
	}

	/**
	 * 获取是否应该用代理的标志
	 * 
	 * @return
	 */
	public synchronized boolean shouldUseProxy() {
		return mShouldUseProxy;
	}

	/**
	 * 获取是否使用联通Uniwap代理
	 * 
	 * @return
	 */
	public synchronized boolean isUseUniwap() {
		return mIsUseUniwap;
	}

	/**
	 * 获取是否使用CMWAP的标志
	 * 
	 * @return
	 */
	public synchronized boolean isUseCmwap() {
		return mIsUseCmwap;
	}

	/**
	 * 获取是否使用CTWAP的标志
	 * 
	 * @return
	 */
	public synchronized boolean isUseCtwap() {
		return mIsUseCtwap;
	}

	/**
	 * 生成一个指向API地址的HttpPost对象
	 * 
	 * @return
	 */
	public HttpPost makeHttpPost(String cmdLine) {
		// cmdLine is appended to API as is, so it must begin with the query part, such as
		// "?action=...".
		System.out.println(API + cmdLine);
		return new HttpPost(API + cmdLine);
	}

	/**
	 * 通过HTTP Get获取网络信息
	 * 
	 * @param httpGet
	 * @param cmdLine
	 * @return
	 * @throws Exception
	 */
	public HttpResponse makeHttpGet(HttpGet httpGet, String cmdLine) throws Exception {
		System.out.println(API + cmdLine);
		// The caller's HttpGet is reused and its URI is overwritten on each call.
		httpGet.setURI(URI.create(API + cmdLine));
			if (shouldUseProxy()) {
				return getHttpClientProxy().execute(httpGet);
			} else {
				return getHttpClientGeneral().execute(httpGet);
			}
	}

	/**
	 * 使用字符串获取HTTP Get
	 * 
	 * @param cmdLine
	 * @return
	 * @throws Exception
	 */
	public HttpResponse makeHttpGet(String cmdLine) throws Exception {
		// Same routing as the overload above, but with a new request object built from the command
		// line.
		HttpGet httpGet = new HttpGet(API + cmdLine);
		System.out.println(API + cmdLine);
			if (shouldUseProxy()) {
				return getHttpClientProxy().execute(httpGet);
			} else {
				return getHttpClientGeneral().execute(httpGet);
			}
	}

	/**
	 * 测试网络是否可用
	 * 
	 * @param ctx
	 * @return
	 */
	public synchronized boolean testNetworkIsAvailable(Context ctx) {
		// Refreshes the flags from the system before answering, unlike isNetworkAvailable, which
		// returns the stored value.
		updateNetworkInfo(ctx);
		return mNetworkAvailable;
	}

	/**
	 * 获取书籍信息
	 */
	public MbookCmreadProtobuf.BookInfo getBookInfo(HttpGet httpGet, int bookNo) {
		MbookCmreadProtobuf.BookInfo info = null;
		// A bookNo of zero or less returns null without any request.
		if (bookNo > 0) {
			HttpEntity entity = null;
			GZIPInputStream gis = null;
			try {
				// For bookNo 12 and pkg_id 3 this builds
				// "?action=misc_get_book_info&bookNo=12&pkg_id=3".
				StringBuffer cmdline = new StringBuffer().append("?action=misc_get_book_info").append("&bookNo=").append(bookNo).append("&pkg_id=").append(pkg_id);

				HttpResponse response = makeHttpGet(httpGet, cmdline.toString());

				entity = response.getEntity();
				if (response.getStatusLine().getStatusCode() == 200) {
					// The body is gzip-compressed protobuf; a status other than 200 or any
					// exception leaves info null.
					gis = new GZIPInputStream(entity.getContent());
					info = MbookCmreadProtobuf.BookInfo.parseFrom(gis);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The stream is closed first, then the entity's remaining content is consumed.
				FileUtil.closeCloseable(gis);
				closeEntity(entity);
			}
		}
		return info;
	}

	/**
	 * 获取章节信息
	 * 
	 * @param httpGet
	 * @param bookNo
	 * @param lastCatalogNo
	 * @return
	 */
	public MbookCmreadProtobuf.CatalogList getBookCatalog(HttpGet httpGet, int bookNo, long lastCatalogNo) {
		MbookCmreadProtobuf.CatalogList info = null;
		// Unlike getBookInfo, only zero is rejected here, so negative book numbers are still
		// requested.
		if (bookNo != 0) {
			HttpEntity entity = null;
			GZIPInputStream gis = null;
			try {
				// lastCatalogNo is sent as given, between bookNo and pkg_id.
				StringBuffer cmdline = new StringBuffer().append("?action=misc_get_catalog_list").append("&bookNo=").append(bookNo).append("&lastCatalogNo=").append(lastCatalogNo).append("&pkg_id=").append(pkg_id);

				HttpResponse response = makeHttpGet(httpGet, cmdline.toString());

				entity = response.getEntity();
				if (response.getStatusLine().getStatusCode() == 200) {
					gis = new GZIPInputStream(entity.getContent());
					info = MbookCmreadProtobuf.CatalogList.parseFrom(gis);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtil.closeCloseable(gis);
				closeEntity(entity);
			}
		}
		return info;
	}

	/**
	 * Any failure returns null: a network error, a missing key, or a version that is not numeric.
	 * The sentinel strings from getHtmlCode, such as "null" or "400", are not JSON objects, so
	 * they fail here as well.
	 */
	public MUpdateInfo getMUpdateInfo(){
		MUpdateInfo mUpdateInfo = new MUpdateInfo();
		try
		{

			String json = getHtmlCode(Url + "api.aspx?action=update");
			JSONObject jsonObject = new JSONObject(json);
			mUpdateInfo.url = jsonObject.getString("downUrl");
			mUpdateInfo.updateMsg = jsonObject.getString("updateMsg");
			String version =jsonObject.getString("version");
			// The version string is parsed as a float, so "1.2" becomes 1.2f.
			mUpdateInfo.version = Float.valueOf(version);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			mUpdateInfo = null;
		}

		return mUpdateInfo;
	}

	/**
	 * Unlike getMUpdateInfo, a JSON failure here still returns the object, with its fields left at
	 * their defaults.
	 */
	public MessageInfo getMsg(){
		MessageInfo messageInfo = new MessageInfo();
		try {
				JSONObject json = new JSONObject(getHtmlCode(Url + "api.aspx?action=msg"));
				messageInfo.msflag=json.getBoolean("return");
				messageInfo.msMsg=json.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messageInfo;
	}


	/**
	 * 关闭HTTP实体
	 * 
	 * @param entity
	 */
	private void closeEntity(HttpEntity entity) {
		if (entity != null) {
			try {
				// Consuming the content lets the connection manager reuse the connection for the
				// next request.
				entity.consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 通过URL下载文件
	 * 
	 * @param httpGet
	 * @param url
	 * @param file
	 * @param lisneter
	 * @return
	 */
	public boolean downloadFileByUrl(HttpGet httpGet, String url, File file, OnProgressUpdateListener lisneter) {
		boolean ret = false;
		// Raises the retry limit for this download only; finally sets it back to 0. The field is
		// shared, so any other request made in the meantime sees the raised limit too.
		tmpRetryCount = 6;
		HttpEntity entity = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			long fileLen = 0;
			int lenRead = 0;
			int totalRead = 0;
			byte[] buf = new byte[8192];

			httpGet.setURI(URI.create(url));
			HttpResponse response = null;
			if (shouldUseProxy()) {
				response = getHttpClientProxy().execute(httpGet);
			} else {
				response = getHttpClientGeneral().execute(httpGet);
			}
			entity = response.getEntity();

			// A status other than 200 returns false, and the target file is never opened.
			if (response.getStatusLine().getStatusCode() == 200) {
				fileLen = entity.getContentLength();

				is = entity.getContent();

				os = new FileOutputStream(file);

				while ((lenRead = is.read(buf)) != -1) {
					totalRead += lenRead;
					// Progress is reported only when the length is known. For a 16384-byte file
					// read in full 8 KB chunks, the listener gets 0.5 and then 1.0; with a length
					// of -1 it is never called.
					if (lisneter != null && fileLen > 0) {
						lisneter.onProgressUpdate((float) totalRead / fileLen);
					}
					os.write(buf, 0, lenRead);
				}

				// True only after the whole stream has been copied to the file without an
				// exception.
				ret = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			FileUtil.closeCloseable(is);
			FileUtil.closeCloseable(os);
			closeEntity(entity);
			tmpRetryCount = 0;
		}
		return ret;
	}

	/**
	 * 添加新的反馈
	 * 
	 * @param imei
	 * @param content
	 * @param qq
	 * @return 服务器返回的结果码，出错时为0
	 */
	public int addNewFeedback(String imei,String content,String qq) {
		try {
			// Only content is URL-encoded as UTF-8; qq and imei are inserted as given.
			JSONObject json = new JSONObject(getHtmlCode(Url + "api.aspx?action=feedback&qq="+qq+"&content="+URLEncoder.encode(content, "UTF-8")+"&IMEI="+imei));
			// Any failure, including a missing or non-numeric "ret", returns 0 and leaves the
			// field unchanged.
			ret = Integer.parseInt(json.getString("ret"));
		} catch (Exception e) {
			return 0;
		}
		return ret;
	}


	public String getSortBookList(int tid)
	{
		// Returns the GB2312-decoded list text unparsed, or one of getHtmlContent's sentinel
		// strings.
		return getGB2312(API_URL + "GetList.php?tid="+tid);
	}

	public List<BookChapter> getBookChapterList(int bookNo, long lastCatalogNo) {
		// Returns null when the catalog request failed.
		return	 chapterPopToPojo(getBookCatalog(new HttpGet(), bookNo, lastCatalogNo));
	}

	public List<BookChapter> chapterPopToPojo(MbookCmreadProtobuf.CatalogList catalogList) {
		List<BookChapter> cmreadChapterList = null;
		if (catalogList == null) {
			cmreadChapterList = null;
		} else {
			// Null catalog entries are skipped, so the list can hold fewer items than its starting
			// capacity.
			cmreadChapterList = new ArrayList<BookChapter>(catalogList.getCatalogListCount());
			int catalogCount = catalogList.getCatalogListCount();
			for (int i = 0; i < catalogCount; i++) {
				MbookCmreadProtobuf.Catalog catalog = catalogList.getCatalogList(i);

				if (catalog != null) {
					cmreadChapterList.add(new BookChapter(catalog.getCatalogNo(), catalog.getSequenceNo(),
							catalog.getTitle()));
				}
			}
		}
		return cmreadChapterList;
	}

	/**
	 * Returns the body decoded in the given charset, or "-1", "400" or "null" as sentinels.
	 */
	public String getHtmlContent(URL url, String code) {
		StringBuffer contentBuffer = new StringBuffer();
		String content = null;
		HttpURLConnection con = null;
		int responsecode;
		try {
			con = (HttpURLConnection) url.openConnection();
			con
					.setRequestProperty("User-Agent",
							"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			// 访问超时60秒
			con.setConnectTimeout(60 * 1000);
			con.setReadTimeout(60 * 1000);
			// 返回代码
			responsecode = con.getResponseCode();
			// getResponseCode gives -1 when the reply is not valid HTTP.
			if (responsecode == -1) {
				con.disconnect();
				return "-1";
			}
			// Every status from 400 up gives the same result, so 404 and 500 both return "400".
			if (responsecode >= 400) {
				con.disconnect();
				return "400";
			}
			InputStream inStr = con.getInputStream();

			InputStreamReader istreamReader = new InputStreamReader(inStr, code);

			BufferedReader buffStr = new BufferedReader(istreamReader);

			String str = null;
			// readLine drops line breaks, so a body of "a\nb" comes back as "ab".
			while ((str = buffStr.readLine()) != null)
				contentBuffer.append(str);
			inStr.close();

		} catch (IOException e) {
			e.printStackTrace();
			contentBuffer = null;

		} finally {
			con.disconnect();
		}

		// An IOException set the buffer to null, which becomes the string "null" here.
		content = contentBuffer == null ? "null" : contentBuffer.toString();

		return content;
	}

	/**
	 * 以UTF-8编码获取URL的Html代码
	 *
	 * @param url
	 * @return
	 */
	public String getHtmlCode(String url) {
		String strResult="null";
		if (!url.toLowerCase().startsWith("http://"))
			url = "http://" + url;
		try {
			URL rUrl = new URL(url);
			// Decodes the response body as UTF-8.
			String contentEnCoding = "utf-8";
			strResult = getHtmlContent(rUrl, contentEnCoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}

	/**
	 * 以GB2312编码获取URL的Html代码
	 * 
	 * @param url
	 * @return
	 */
	public String getGB2312(String url) {
		String strResult="null";
		if (!url.toLowerCase().startsWith("http://"))
			url = "http://" + url;
		try {
			URL rUrl = new URL(url);
			// Decodes the response body as GB2312; this suits the list pages fetched by
			// getSortBookList.
			String contentEnCoding = "gb2312";
			strResult = getHtmlContent(rUrl, contentEnCoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
}
