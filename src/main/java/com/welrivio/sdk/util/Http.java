/*
 * Static HTTP helpers built on one shared Apache HttpClient and one shared HttpContext, whose
 * cookie store carries session cookies across every request made through them. The blocking
 * methods fetch text or bitmaps by GET or form POST, upload a file as multipart through
 * HttpURLConnection, or download to a file. Each ...Asyn wrapper runs its blocking counterpart on
 * a new thread and hands the result, or null, to the static Handler, which calls the listener.
 * Cookies in the shared store can be written to and read back from cookies.xml under
 * Configure.getRootdir() with save() and load(). Failures are printed and reported as null or
 * false, never thrown.
 */
package com.welrivio.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.Xml;

import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.interf.OnHttpRequestResult;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class Http {
    /**
     * Message codes the Handler uses to choose whether msg.obj holds a text listener with a
     * String, or an image listener with a Bitmap.
     */
    private static final int MSG_HTTP_RESULT = 0;
    private static final int MSG_HTTP_IMAGE_RESULT = 1;
    
    private static final String       TAG = "Http";
    /**
     * Set once load() parses the cookie file without error; later load() calls then return true at
     * once, and nothing here resets it.
     */
    private static boolean            isLoaded = false;
    private static HttpClient         httpClient = null;
    private static HttpContext        httpContext = null;
    /**
     * Created lazily by getCookieStore(); the same instance is attached to httpContext, filled by
     * CookiesXmlHandler, matched by getCookie() and written by save().
     */
    private static CookieStore        cookieStore = null;
    
    /**
     * new Handler() binds to the Looper of the thread that first initializes this class, so every
     * listener runs on that thread; Android throws if that thread has no Looper.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the Pair built by one of the async wrappers; the second element is null
            // when the request failed, and the listener is called either way.
            switch (msg.what) {
            case MSG_HTTP_RESULT:
                @SuppressWarnings("unchecked")
                Pair<OnHttpRequestResult, String> res = (Pair<OnHttpRequestResult, String>)msg.obj;
                res.first.onHttpRequestResult(res.second);
                break;

            case MSG_HTTP_IMAGE_RESULT:
                @SuppressWarnings("unchecked")
                Pair<OnHttpImageRequestResult, Bitmap> imageRes = (Pair<OnHttpImageRequestResult, Bitmap>)msg.obj;
                imageRes.first.onHttpRequestResult(imageRes.second);
                break;
            }
        }
    };
    
    public static void init() {
        
    }
    
    /**
     * Get unique instance of the http object
     * @return instance of the http object
     */
    public static synchronized HttpClient getHttpClient() {
        // Lazy singleton under the class lock, so concurrent first calls build only one client;
        // destroyHttpClient() clears it and the next call builds a new pool with the same
        // settings.
        if (httpClient == null) {
            //Register https
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            
            //Set parameters
            HttpParams httpParameters = new BasicHttpParams();
            // Waiting for a free pooled connection is capped at 10000 ms, and no more than 10
            // connections are opened to one route at once.
            ConnManagerParams.setTimeout(httpParameters, 10000l);
            ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, new ConnPerRouteBean(10));
            
            // Connecting and each socket read may each take up to 60000 ms, so a blocking call can
            // stall its thread for a minute or more.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);
            
            //Set current cookie standard
            httpParameters.setParameter(ClientPNames.COOKIE_POLICY, "compatibility");
            
            //redirect
            httpParameters.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
            
            // Plain http is served on port 80 and https on port 443 through the SSL factory
            // prepared above.
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            if (sf == null) {
                schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            } else {
                schReg.register(new Scheme("https", sf, 443));
            }
    
            // ThreadSafeClientConnManager lets the one client serve the worker threads started by
            // the async methods at the same time.
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameters, schReg);
            ((ThreadSafeClientConnManager)conMgr).closeIdleConnections(30, TimeUnit.SECONDS);
            
            httpClient = new DefaultHttpClient(conMgr, httpParameters);
        }

        return httpClient;
    }
    
    /**
     * Destroy the unique instance of the http object
     */
    public static synchronized void destroyHttpClient() {
        // Shutting down the manager closes its pooled connections; the shared context and cookie
        // store are left untouched, so cookies carry over to the next client.
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }
    
    /**
     * Reads a gzip body as UTF-8 text. The entity is consumed even when reading fails, so the
     * pooled connection is released.
     */
    private static String readGzipContent(HttpEntity entityResponse) throws IOException {
        // The body is gunzipped and decoded as UTF-8 in 8192-char chunks appended to a
        // StringBuffer; a body that is not valid gzip makes the constructor throw IOException,
        // which reaches the caller after the finally block has run.
        try {
            InputStream is = entityResponse.getContent();
            GZIPInputStream zipIs = new GZIPInputStream(new BufferedInputStream(is));

            InputStreamReader reader = new InputStreamReader(zipIs, "utf-8");
            char[] data = new char[8192];
            int readSize = 0;
            StringBuffer sb = new StringBuffer();
            // InputStreamReader.read returns -1 at end of stream, which ends the loop; with a
            // non-empty buffer it does not return 0.
            while ((readSize = reader.read(data)) > 0)
                sb.append(data, 0, readSize);
            reader.close();
            zipIs.close();
            is.close();

            return sb.toString();
        } finally {
            entityResponse.consumeContent();
        }
    }
    
    /**
     * Accepts null and reports a failed close only as a printed stack trace, so finally blocks can
     * close every stream without nested try blocks.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Http post file
     * @param postUrl http url
     * @param filename filename of file
     * @return true -> if succeed
     */
    public static boolean uploadFile( String postUrl, String filename )
    {
        // Sends the file as the only part of a multipart/form-data POST with a fixed field name
        // and filename; it returns true once a response stream has been read to its end, and false
        // on any exception, including the IOException HttpURLConnection throws from getInputStream
        // for a status of 400 or more.
        final String newLine = "\r\n";
        final String preHyphens = "--";
        HttpURLConnection con = null;
        DataOutputStream ds = null;
        FileInputStream fStream = null;
        InputStream is = null;

        try
        {
            // The same boundary string appears in the Content-Type header below and in each
            // delimiter line written to the body; the two must match for the server to split the
            // parts.
            final String boundary =  "PIASDFOLSKDF";
            URL url = new URL(postUrl);
            con=(HttpURLConnection)url.openConnection();
            
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

            ds=new DataOutputStream(con.getOutputStream());
            // Layout: "--boundary" CRLF, part headers, an empty line, the raw file bytes, CRLF,
            // then "--boundary--" CRLF to close the body.
            ds.writeBytes(preHyphens + boundary + newLine);
            ds.writeBytes("Content-Disposition: form-data; "+
                    "name=\"data[ClientHistory][record]\";"+
                    "filename=\""+ "history.xml" +"\""+newLine);
            // This empty line ends the part headers; the file bytes follow it directly.
            ds.writeBytes(newLine);

            fStream=new FileInputStream(filename);
            int bufferSize=8192;
            byte[] buffer=new byte[bufferSize];
            int length=-1;
            
            while((length=fStream.read(buffer))!=-1)
            {
                ds.write(buffer, 0, length);
            }
            
            ds.writeBytes(newLine);
            // The trailing hyphens mark this as the final boundary.
            ds.writeBytes(preHyphens + boundary + preHyphens + newLine);

            fStream.close();
            ds.flush();

            // Asking for the response stream completes the request and waits for the server's
            // reply.
            is=con.getInputStream();
            StringBuffer b=new StringBuffer();
            int ch;
            
            while((ch=is.read())!=-1)
            {
                b.append((char)ch);
            }
            ds.close();
            is.close();
            con.disconnect();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure, such as a missing file, a malformed URL or a refused connection, ends
            // here; the finally block below still closes whatever was opened.
            return false;
        }
        finally
        {
            // These closes also run after the explicit closes on the success path; closing an
            // already-closed stream has no effect here.
            closeQuietly(fStream);
            closeQuietly(ds);
            closeQuietly(is);
            if (con != null)
            {
                con.disconnect();
            }
        }
        
        return true;
    }

    /**
     * Get image from the url asynchronously
     * @param path url
     * @param callback callback to process the downloading result
     */
    public static void httpRequestImageAsyn(final String path, final OnHttpImageRequestResult callback) {
        // One new thread per call, with no pooling or cancellation; an exception is printed and
        // the listener receives null.
        new Thread () {
            public void run() {
                Bitmap res = null;
                
                try {
                    res = Http.httpRequestImage(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // The Bitmap is handed to the Handler's thread, which calls the listener.
                Message msg = handler.obtainMessage(MSG_HTTP_IMAGE_RESULT, new Pair<OnHttpImageRequestResult, Bitmap>(callback, res));
                handler.sendMessage(msg);
            };
        }.start();
    }
    
    /**
     * Get content from the url asynchronously
     * @param path url
     * @param callback callback to process the result of http
     */
    public static void httpRequestAsyn(final String path, final OnHttpRequestResult callback) {
        // Same thread-and-Handler pattern as the image variant; the String passed to the listener
        // is null for a failed request, a status other than 200 or 302, or a thrown exception.
        new Thread () {
            public void run () {
                String res = null;
                
                try {
                    res = Http.httpRequest(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                Message msg = handler.obtainMessage(MSG_HTTP_RESULT, new Pair<OnHttpRequestResult, String>(callback, res));
                handler.sendMessage(msg);
            }
        }.start();
    }
    /**
     * Read image url, write into temp file
     * @param url image url
     * @param dest temp file name
     * @return an instance of bitmap
     */
    public static Bitmap downloadImage(String url, String dest) {
        //URL-encode the file name part
        int index = url.lastIndexOf("/");
        if (index != -1) {
            String filename = url.substring(index + 1);
            try {
                url = url.substring(0, index + 1) + URLEncoder.encode(filename, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        Log.i(TAG, "httpRequestImage(): " + url);
        
        //打开服务器连接  
        Bitmap bitmap = null;
        FileOutputStream os = null;
        InputStream fileStream = null;
        try {
            // Runs through the shared client and context, so stored cookies are sent and any
            // cookies in the response are added to the shared store.
            HttpGet httpRequest = new HttpGet(url);
            httpRequest.setHeader("Accept-Language",    "zh-CN");
            httpRequest.setHeader("Accept",             "application/xml,application/vnd.wap.xhtml+xml;q=0.9,text/plain;q=0.8,image/png,*/*");
            httpRequest.setHeader("User-Agent",         "sdkagent1.0");
            
            HttpClient httpclient = Http.getHttpClient();
            HttpResponse response = httpclient.execute(httpRequest, Http.getHttpContext());
            HttpEntity entity = response.getEntity();
            // BufferedHttpEntity reads the whole body into memory before it is copied to dest, so
            // the pooled connection is released once the body is read.
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
            InputStream is = bufferedHttpEntity.getContent();
            os = new FileOutputStream(dest);
            byte[] b = new byte[8192];
            int readLen = -1;
            while( (readLen = is.read(b)) != -1 ){
                os.write(b, 0, readLen);
            }
            is.close();
            os.close();
            // The bitmap is decoded from the saved file, not from the network stream, so dest
            // holds the raw bytes whether or not decoding works; BitmapFactory returns null for
            // bytes it cannot decode.
            fileStream = new FileInputStream(dest);
            bitmap = BitmapFactory.decodeStream(fileStream);
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On the success path both streams are already closed; these calls matter when an
            // exception interrupts the copy or the decode.
            closeQuietly(os);
            closeQuietly(fileStream);
        }
        
        return bitmap;
    }
    
    /**
     * Get image from the url synchronously
     * @param path url
     * @return an instance of bitmap
     */
    public static Bitmap httpRequestImage(String path) {
        //URL-encode the file name part
        int index = path.lastIndexOf("/");
        // Same last-segment encoding as downloadImage, for example "a b.png" becomes "a+b.png";
        // the status code is not checked, so an error page simply decodes to null.
        if (index != -1) {
            String filename = path.substring(index + 1);
            try {
                path = path.substring(0, index + 1) + URLEncoder.encode(filename, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        Log.i(TAG, "httpRequestImage(): " + path);
        
        //打开服务器连接  
        Bitmap bitmap = null;
        try {
            HttpGet httpRequest = new HttpGet(path);
            httpRequest.setHeader("Accept-Language",    "zh-CN");
            httpRequest.setHeader("Accept",             "application/xml,application/vnd.wap.xhtml+xml;q=0.9,text/plain;q=0.8,image/png,*/*");
            httpRequest.setHeader("User-Agent",         "sdkagent1.0");
            
            HttpClient httpclient = Http.getHttpClient();
            HttpResponse response = httpclient.execute(httpRequest, Http.getHttpContext());
            HttpEntity entity = response.getEntity();
            // The body is buffered in full before decoding, which releases the pooled connection
            // even though the raw entity is never consumed directly.
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
            InputStream is = bufferedHttpEntity.getContent();
            
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bitmap;
    }
    
    /**
     * Get image from the url asynchronously with post parameters
     * @param path url
     * @param params parameters
     * @param onHttpImageRequestResult callback to process the downloading result
     */
    public static void httpPostImageAsyn(final String path, 
                                         final List<NameValuePair> params, 
                                         final OnHttpImageRequestResult onHttpImageRequestResult) {
        // Blocking POST image fetch moved to a fresh thread; the result, or null, reaches the
        // listener on the Handler's thread.
        new Thread () {
            public void run() {
                Bitmap res = null;
                
                try {
                    res = Http.httpPostImage(path, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = handler.obtainMessage(MSG_HTTP_IMAGE_RESULT, new Pair<OnHttpImageRequestResult, Bitmap>(onHttpImageRequestResult, res));
                handler.sendMessage(msg);
            };
        }.start();
    }
    
    /**
     * Get image from the url synchronously with post parameters
     * @param path url
     * @param params parameters
     * @return an instance of Bitmap
     */
    public static Bitmap httpPostImage(String path, List<NameValuePair> params) {
        // The URL first passes through processJssesionId, so an existing ";jsessionid=" value in
        // it is replaced by the stored JSESSIONID cookie for that host and path.
        String s = processJssesionId(path);
        Log.i(TAG, "httpPostImage(): " + s);
        
        HttpPost httpPost = null;
        try {
            httpPost = new HttpPost(s);
            httpPost.setHeader("Accept-Language",   "zh-CN, en-US");
            httpPost.setHeader("Accept",            "application/xml,application/vnd.wap.xhtml+xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,uc/145,plugin/1,alipay/un");
            httpPost.setHeader("User-Agent",        "sdkagent1.0");
            
          //组织请求参数
          HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
          
          //post
          httpPost.setEntity(entity);
          HttpClient client = getHttpClient();
          HttpResponse response = client.execute(httpPost, getHttpContext());
          
          //get status
          int statusCode = response.getStatusLine().getStatusCode();
          Log.i(TAG, "httpPostImage(): " + statusCode);
          
          //get content
          HttpEntity entityResponse = response.getEntity();
          // A 302 that reaches this check is treated like 200 and its body is decoded; for any
          // other status the body is consumed only to free the connection, and null is returned.
          if (statusCode == 200 || statusCode == 302) {
              InputStream is = entityResponse.getContent();
              Bitmap bitmap = BitmapFactory.decodeStream(is);
              is.close();
              entityResponse.consumeContent();
              
              return bitmap;
          } else {
              entityResponse.consumeContent();
          }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Get content from the url synchronously
     * @param path url
     * @return content of the url
     */
    public static String httpRequest(String path) {
        // The URL may be rewritten with the stored session id before the GET; the method returns
        // the body text for status 200 or 302 and null otherwise.
        String s = processJssesionId(path);
        Log.i(TAG, "httpRequest(): " + s);
        
        try {
            HttpGet httpGet = new HttpGet(s);
            
          // Asking for gzip means the body must be checked for Content-Encoding below and inflated
          // by hand, because this client does not decompress responses.
          httpGet.setHeader("Accept-Encoding",    "gzip");
          httpGet.setHeader("Accept-Language",    "zh-CN");
          httpGet.setHeader("Accept",             "application/xml,application/vnd.wap.xhtml+xml;q=0.9,text/plain;q=0.8,image/png,*/*");
          httpGet.setHeader("User-Agent",         "sdkagent1.0");
            
          HttpClient client = getHttpClient();
          HttpResponse response = client.execute(httpGet, getHttpContext());

          //get status
          int statusCode = response.getStatusLine().getStatusCode();

          //get content
          HttpEntity entityResponse = response.getEntity();
          if (statusCode == 200 || statusCode == 302) {
              Header header = response.getFirstHeader("Content-Encoding");
                String encoding = (header == null ? null : header.getValue());

                // Any Content-Encoding value containing "gzip" takes the inflate path; any other
                // value, or none, is read as text directly.
                if (encoding != null && encoding.contains("gzip"))  {
                    return readGzipContent(entityResponse);
                } else {
                    // EntityUtils uses UTF-8 only when the response declares no charset, and the
                    // whole body is logged.
                    String content = EntityUtils.toString(entityResponse, HTTP.UTF_8);
                    Log.i(TAG, "httpGet(): " + content);
                    entityResponse.consumeContent();
                    return content;
                }
          } else {
              entityResponse.consumeContent();
          }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Rewrites a URL's path parameter ";jsessionid=" (or ";JSESSIONID=") with the value of the
     * stored JSESSIONID cookie that getCookie finds for the URL; the URL is returned unchanged
     * when there is no cookie store, no matching cookie or no such parameter.
     */
    private static String processJssesionId(String path) {
        if (cookieStore != null) {
            Cookie cookie = getCookie(path, "JSESSIONID");
            if (cookie != null) {
                String find = ";jsessionid=";
                // The lower-case form is tried first; the upper-case form is used only when the
                // lower-case one is absent.
                int index = path.indexOf(find);
                if (index == -1) {
                    find = ";JSESSIONID=";
                    index = path.indexOf(find);
                    if (index == -1) {
                        return path;
                    }
                }
                
                String find2 = "?";
                // The old value runs up to the first "?" after the parameter, or to the end of the
                // URL when there is no query.
                int index2 = path.indexOf(find2, index);
                if (index2 == -1) {
                    index2 = path.length();
                }
                return path.substring(0, find.length() + index) + cookie.getValue() + path.substring(index2);
            }
        }
        
        return path;
    }
    
    /**
     * Get content from the url asynchronously with post parameters
     * @param callback callback to process the result of http
     * @param path url
     * @param params parameters
     */
    public static void httpPostAsyn(final OnHttpRequestResult callback, final String path, final List<NameValuePair> params) {
        // Argument order differs from httpRequestAsyn: the listener comes first, then the URL and
        // the form fields.
        new Thread () {
            public void run() {
                String res = null;
                
                try {
                    res = Http.httpPost(path, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                Message msg = handler.obtainMessage(MSG_HTTP_RESULT, new Pair<OnHttpRequestResult, String>(callback, res));
                handler.sendMessage(msg);
            }
        }.start();
    }
    /**
     * Get content from the url synchronously with post parameters
     * @param path url
     * @param params parameters
     * @return content of the url
     */
    public static String httpPost(String path, List<NameValuePair> params) {
        // Unlike httpPostImage and httpRequest, this uses the URL as given, without the session id
        // rewrite; the fields are sent as a UTF-8 form body.
        Log.i(TAG, "httpPost(): " + path);
        
        HttpPost httpPost = null;
        try {
            httpPost = new HttpPost(path);
            httpPost.setHeader("Accept-Encoding",   "gzip");
            httpPost.setHeader("Accept-Language",   "zh-CN, en-US");
            httpPost.setHeader("Accept",            "application/xml,application/vnd.wap.xhtml+xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,uc/145,plugin/1,alipay/un");
            httpPost.setHeader("User-Agent",        "sdkagent1.0");
            
            //组织请求参数
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");

            //post
            httpPost.setEntity(entity);
            HttpClient client = getHttpClient();
            HttpResponse response = client.execute(httpPost, getHttpContext());

            //get status
            int statusCode = response.getStatusLine().getStatusCode();

            //get content
            HttpEntity entityResponse = response.getEntity();
            // Status 200 or 302 returns the body text, inflating it when the response says gzip;
            // any other status consumes the body to free the connection and returns null.
            if (statusCode == 200 || statusCode == 302) {
                Header header = response.getFirstHeader("Content-Encoding");
                String encoding = (header == null ? null : header.getValue());

                if (encoding != null && encoding.contains("gzip"))  {
                    return readGzipContent(entityResponse);
                } else {
                    String content = EntityUtils.toString(entityResponse, HTTP.UTF_8);
                    entityResponse.consumeContent();
                    return content;
                }
            } else {
                entityResponse.consumeContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Returns the first stored cookie, in store order, whose domain equals the URL's host, whose
     * name matches, both compared ignoring case, whose path is a prefix of the request path and
     * which has not expired.
     */
    private static Cookie getCookie(String path, String name) {
        if (cookieStore == null) {
            return null;
        }
        
        List<Cookie> cookies = cookieStore.getCookies();
        if (cookies == null) {
            return null;
        }
        
        String domain = getDomain(path);
        String path2 = getRequestPath(path);
        // Only plain http urls can be matched against stored cookies
        if (domain == null || path2 == null) {
            return null;
        }
        
        for (Cookie cookie : cookies) {
            String domain2 = cookie.getDomain();
            String name2 = cookie.getName();
            String path3 = cookie.getPath();
            if (    (domain.equalsIgnoreCase(domain2) &&
                     name.equalsIgnoreCase(name2) &&
                     path2.startsWith(path3) && 
                     !cookie.isExpired(new Date(System.currentTimeMillis()))) ||
                
                    (domain.equalsIgnoreCase(domain2) &&
                     name.equalsIgnoreCase(name2) &&
                     !cookie.isExpired(new Date(System.currentTimeMillis())) &&
                     path2.startsWith(path3))
                ) {
                return cookie;
            }
        }
        
        return null;
    }
    
    private static String getRequestPath(String path) {
        String find = "http://";
        int index = path.indexOf(find);
        if (index == -1) {
            return null;
        }
        
        String path2 = path.substring(index + find.length());
        
        find = "/";
        index = path2.indexOf(find);
        if (index == -1) {
            return find;
        }
        
        return path2.substring(index);
    }
    
    private static String getDomain(String path) {
        String find = "http://";
        int index = path.indexOf(find);
        if (index == -1) {
            return null;
        }
        
        String domain = path.substring(index + find.length());
        
        find = "/";
        index = domain.indexOf(find);
        if (index != -1) {
            domain = domain.substring(0, index);
        }
        
        return domain;
    }

    /**
     * Creates the shared context on first use and attaches the shared cookie store to it, creating
     * that store if needed; the nested getCookieStore call takes the same class lock, which Java
     * allows because it is reentrant.
     */
    private static synchronized HttpContext getHttpContext() {
        if (httpContext == null) {
            cookieStore = getCookieStore();
    
            httpContext = new BasicHttpContext(); 
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        }
        
        return httpContext;
    }
    
    /**
     * Clear http context
     */
    public static void destroyHttpContext() {
        // Drops both references without closing anything, so the next request starts with a new
        // empty cookie store; isLoaded stays true, so load() will not reread the file into that
        // new store.
        if (httpContext != null) {
            if (cookieStore != null) {
                cookieStore = null;
            }
            
            httpContext = null;
        }
    }
    
    /**
     * Get global cookie store
     * @return global cookie store
     */
    public static synchronized CookieStore getCookieStore() {
        // The same store is reused until destroyHttpContext clears it, whether it was first
        // created by a request, by load() or by a direct call here.
        if (cookieStore == null) {
            cookieStore = new BasicCookieStore();
        }
        
        return cookieStore;
    }
    
    /**
     * Delete cookie file
     */
    public static void deleteCookieFile() {
        // Removes only the file; cookies already in memory stay in the store and keep being sent,
        // and a false return from delete() is ignored.
        try {
            String file = Configure.getRootdir() + File.separator + "cookies.xml";
            File cookieFile = new File(file);
            cookieFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Save cookies
     * @return true -> succeed
     * @return false -> failed
     */
    public static boolean save() {
        // With no cookie store nothing is written and true is returned; otherwise expired cookies
        // are dropped from the live store first, so they are neither saved nor sent afterwards.
        if (cookieStore != null) {
            cookieStore.clearExpired(new Date(System.currentTimeMillis()));
            
            List<Cookie> cookies = cookieStore.getCookies();
            if (cookies == null) {
                return true;
            }
            
            String projectDir = Configure.getRootdir();
            File f = new File(projectDir);
            if (!f.exists()) {
                f.mkdir();
            }
            
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            // This pattern must match the one in CookiesXmlHandler, which parses the expiry back;
            // dates use the device's default time zone on both sides.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
            
            //Create xml file
            try {
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                
                serializer.startTag(null, "cookies");
                Iterator<Cookie> ite = cookies.iterator();
                while (ite.hasNext()) {
                    Cookie cookie = ite.next();
                    
                    serializer.startTag(null, "cookie");
                    
                    serializer.startTag(null, "domain");
                    serializer.text(cookie.getDomain());
                    serializer.endTag(null, "domain");
                    
                    serializer.startTag(null, "name");
                    serializer.text(cookie.getName());
                    serializer.endTag(null, "name");
                    
                    serializer.startTag(null, "value");
                    serializer.text(cookie.getValue());
                    serializer.endTag(null, "value");
                    
                    serializer.startTag(null, "path");
                    serializer.text(cookie.getPath());
                    serializer.endTag(null, "path");
                    
                    // Cookies without an expiry date are written with no expiryDate element and
                    // are loaded back as cookies that never expire.
                    Date d = cookie.getExpiryDate();
                    if (d != null) {
                        serializer.startTag(null, "expiryDate");
                        serializer.text(sdf.format(d));
                        serializer.endTag(null, "expiryDate");
                    }
                    
                    serializer.endTag(null, "cookie");
                }
                
                serializer.endTag(null, "cookies");
                serializer.endDocument();
            } catch (Exception e) {
                e.printStackTrace();
                
                return false;
            }
    
            //Write into file
            try {
                // The whole document is built in memory first, so a serializer error returns false
                // before cookies.xml is opened, and the old file is only replaced once the XML is
                // complete.
                OutputStream os = new FileOutputStream(projectDir + File.separator + "cookies.xml");
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(writer.toString());
                osw.close();
                os.close();
            } catch (Exception e) {
                // A write failure returns false without printing anything, unlike the serializer
                // failure above.
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Load cookies
     * @return true -> succeed
     * @return false -> failed
     */
    public static boolean load() {
        // Reads cookies.xml into the shared cookie store once per process; it returns false
        // without changing anything when the file is missing.
        if (isLoaded) {
            return true;
        }
        
        //get cookie xml file
        String file = Configure.getRootdir() + File.separator + "cookies.xml";
        File cookieFile = new File(file);
        if (!cookieFile.isFile()) {
            return false;
        }
        
        //parse cookie xml file
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // the handler matches localName, which only a namespace-aware parser fills in
        spf.setNamespaceAware(true);
        try {
            SAXParser saxParser = spf.newSAXParser();
            // CookiesXmlHandler creates the shared cookie store on the cookies element and adds
            // each parsed cookie to it, so the cookies are present whether the shared context is
            // created before or after this call.
            saxParser.parse(cookieFile, new CookiesXmlHandler());
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            return false;
        } catch (Exception e) {
            // A file that fails to parse is deleted so the next load() does not fail the same way;
            // a missing file is left as it is.
            cookieFile.delete();
            e.printStackTrace();
            return false;
        }
        
        isLoaded = true;
        
        List<Cookie> cookies = cookieStore.getCookies();
        Iterator<Cookie> ite = cookies.iterator();
        while (ite.hasNext()) {
            Cookie cookie = ite.next();
        }
        return true;
    }
    
    /**
     * SAX callbacks collect the text of each child element of a cookie element into fields, then
     * build a BasicClientCookie when the cookie element ends and add it to the shared store; the
     * fields are reset at each new cookie element, so values never carry over from the previous
     * one.
     */
    private static class CookiesXmlHandler extends DefaultHandler {
        private BasicClientCookie cookie = null;
        private String name = null;
        private String value = null;
        private String domain = null;
        private String path = null;
        private String ports = null;
        private String expiryDate = null;
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

        private final int ELEMENT_TYPE_UNDEFINED    = -1;
        private final int ELEMENT_TYPE_COOKIES      = 0;
        private final int ELEMENT_TYPE_COOKIE       = 1;
        private final int ELEMENT_TYPE_DOMAIN       = 2;
        private final int ELEMENT_TYPE_NAME         = 3;
        private final int ELEMENT_TYPE_VALUE        = 4;
        private final int ELEMENT_TYPE_PATH         = 5;
        private final int ELEMENT_TYPE_PORTS        = 6;
        private final int ELEMENT_TYPE_EXPIRY_DATE  = 7;
        
        private int mElementType = ELEMENT_TYPE_UNDEFINED;
        
        /**
         * Text of the element most recently opened, reset in startElement and grown in characters.
         */
        private String commonValue;
        
        public CookiesXmlHandler() {
        }
        
        @Override
        public void startDocument() throws SAXException {
           
        }

        @Override
        public void endDocument() throws SAXException {
            
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Clearing here means the text gathered for a child element holds only that element's
            // own characters.
            commonValue = "";
            
            if (localName.equals("cookies")) {
                // Makes sure the shared store exists before endElement adds cookies to it.
                getCookieStore();
                mElementType = ELEMENT_TYPE_COOKIES;
            } else if (localName.equals("cookie")) {
                mElementType = ELEMENT_TYPE_COOKIE;
                
                // A cookie missing a child element therefore gets null for that field, not the
                // previous cookie's value.
                domain = null;
                name = null;
                value = null;
                path = null;
                ports = null;
                expiryDate = null;
            } else if (localName.equals("domain")) {
                mElementType = ELEMENT_TYPE_DOMAIN;
            } else if (localName.equals("name")) {
                mElementType = ELEMENT_TYPE_NAME;
            } else if (localName.equals("value")) {
                mElementType = ELEMENT_TYPE_VALUE;
            } else if (localName.equals("path")) {
                mElementType = ELEMENT_TYPE_PATH;
            } else if (localName.equals("ports")) {
                mElementType = ELEMENT_TYPE_PORTS;
            } else if (localName.equals("expiryDate")) {
                mElementType = ELEMENT_TYPE_EXPIRY_DATE;
            }
        }

        @Override
        // Process the end of a element
        // @param uri
        // Namespace, sax couldn't deal with the label with namespace,
        // the default is empty
        // @param localName
        // Local name
        // @param qName
        // name attribute. Element
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Children are handled before their parent ends, so the domain, name, value, path and
            // expiry strings are all set by the time the cookie element closes.
            if (localName.equals("cookie")) {
                cookie = new BasicClientCookie(name, value);
                cookie.setDomain(domain);
                cookie.setPath(path);
                
                if (expiryDate != null) {
                    Date d = null;
                    
                    try {
                        d = sdf.parse(expiryDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    
                    // A date that fails to parse leaves d null, so the cookie is stored with no
                    // expiry.
                    cookie.setExpiryDate(d);
                }
                
                cookieStore.addCookie(cookie);
            } else if (localName.equals("domain")) {
                domain = commonValue;
            } else if (localName.equals("name")) {
                name = commonValue;
            } else if (localName.equals("value")) {
                value = commonValue;
            } else if (localName.equals("path")) {
                path = commonValue;
            } else if (localName.equals("ports")) {
                ports = commonValue;
            } else if (localName.equals("expiryDate")) {
                expiryDate = commonValue;
            }
            
            mElementType = ELEMENT_TYPE_UNDEFINED;
        }

        @Override
        // Process the content between labels
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may split one text node across several calls, so the pieces are appended instead
            // of assigned.
            commonValue += new String(ch, start, length);
        }
    }
    
    /**
     * Remove all html comments
     * @param str: source string
     * @return target string
     */
    public static String removeHtmlComment(String str) {
        // Deletes every complete comment marker pair, for example "a<!--x-->b<!--y" becomes
        // "ab<!--y"; an opening marker with no closing marker after it, and everything after it,
        // is kept. Null or empty input is returned unchanged.
        if (str == null || str.length() == 0) {
            return str;
        }
        
        String begin = "<!--";
        String end = "-->";
        int indexOfBegin = str.indexOf(begin);
        while (indexOfBegin != -1) {
            // The end marker is searched only after the opening marker, so "<!-->" is not treated
            // as a complete comment.
            int indexOfEnd = str.indexOf(end, indexOfBegin + begin.length());
            if (indexOfEnd == -1) {
                break;
            }

            // After each removal the search starts again from the beginning of the shortened
            // string.
            str = str.substring(0, indexOfBegin) + str.substring(indexOfEnd + end.length());

            indexOfBegin = str.indexOf(begin);
        }
        
        return str;
    }
    
    /**
     * HTTP download file
     * @param url url
     * @param filePathName file's name
     * @return success: true, failed: false
     */
    public static boolean downloadFile(String url, String filePathName) {
        // Saves the body of a GET to filePathName and returns true; status codes other than 200
        // and 302, and any exception, return false.
        Log.i(TAG, "downloadFile(): " + url + ", filename: " + filePathName);
        
        try {
            //封装要传送的数据  
            HttpGet httpRequest = new HttpGet(url);
            httpRequest.setHeader("Accept-Language",    "zh-CN");
            httpRequest.setHeader("Accept",             "application/xml,application/vnd.wap.xhtml+xml,application/zip;q=0.9,text/plain;q=0.8,image/png,*/*");
            httpRequest.setHeader("User-Agent",         "sdkagent1.0");

            HttpClient httpclient = Http.getHttpClient();
            HttpResponse response = httpclient.execute(httpRequest, Http.getHttpContext());
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            // Consuming the body of a rejected response returns its connection to the shared pool.
            if (statusCode != 200 && statusCode != 302) {
                entity.consumeContent();
                return false;
            }
            // The whole body is held in memory before the copy, so a large file needs room for all
            // of its bytes.
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
            InputStream is = bufferedHttpEntity.getContent();
            DataOutputStream osw = new DataOutputStream(new FileOutputStream(filePathName));
            try {
                byte[] buffer = new byte[8192];
                int length = -1;
                while ((length = is.read(buffer)) != -1) {
                    osw.write(buffer, 0, length);
                }
            } finally {
                // The output file is closed even when the copy fails partway, though the partial
                // file remains on disk.
                osw.close();
            }
            
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
