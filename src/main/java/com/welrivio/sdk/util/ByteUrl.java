/*
 * Static helpers that read query values from a URL, tell chapter URLs apart, build a book index
 * URL and copy cookies from the shared HTTP client into the WebView cookie store.
 */
package com.welrivio.sdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class ByteUrl {
	// return null if not found.
	public static String parseValue(String url, String key) {
		if (url == null || key == null)
			return null;

		String paramStr;
		int index = url.indexOf("?");
		if (index != -1)
			paramStr = url.substring(index);
		else
			return null;

		// The search starts at the first '?' and the value ends at the next '&' or at the end of
		// the string; for example, parseValue("a?bid=7&cid=9", "bid") returns "7".
		key += "=";
		index = paramStr.indexOf(key);
		if (index == -1)
			return null;

		String ans = paramStr.substring(index + key.length());
		index = ans.indexOf("&");
		if (index != -1)
			ans = ans.substring(0, index);

		return ans;
	}

	public static boolean isChapter(String url) {
		String bid = ByteUrl.parseValue(url, "bid");
		String cid = ByteUrl.parseValue(url, "cid");

		// Both ids must be non-empty and neither may be the text null in any letter case.
		return (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(bid)
				&& !bid.equalsIgnoreCase("null") && !cid
					.equalsIgnoreCase("null"));
	}

	public static String generateIndexUrl(String bid) {
		return "http://wap.cmread.com/iread/wml/l/viewbook.jsp?bid=" + bid + "&vt=1&nid=380372063";
	}

	public static void synCookies(Context context) {
        CookieSyncManager.createInstance(context); 
        CookieManager cookieManager = CookieManager.getInstance(); 
        // WebView cookies are cleared first, so after the sync only the client cookies for the one
        // host checked below remain.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        List<Cookie> cookies = Http.getCookieStore().getCookies();  
        if (cookies != null) { 
			for (Cookie tmpcookie : cookies) { 
				if (tmpcookie.getDomain().equals("wap.cmread.com")) {
					String sCookieStr = tmpcookie.getName() + "="
							+ tmpcookie.getValue() + "; domain="
							+ tmpcookie.getDomain();
					Log.i("ByteUtil", "synCookies(): " + sCookieStr);
					cookieManager.setCookie("wap.cmread.com", sCookieStr);
				}
			}
			CookieSyncManager.getInstance().sync();
        }
    }
}
