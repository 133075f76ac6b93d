package com.welrivio.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

/** The session cookies survive Iqiyoo.destroy (Http.save) and the next Iqiyoo.init (Http.load). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpCookieTest {

	private static BasicClientCookie cookie(String name, String value, Date expiry) {
		BasicClientCookie c = new BasicClientCookie(name, value);
		c.setDomain("wap.cmread.com");
		c.setPath("/");
		c.setExpiryDate(expiry);
		return c;
	}

	@Test
	public void savedCookiesLoadBackAndExpiredOnesAreDropped() {
		File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "root");
		root.mkdirs();
		Configure.setRootDir(root.getPath());
		long now = System.currentTimeMillis();
		CookieStore store = Http.getCookieStore();
		store.clear();
		store.addCookie(cookie("JSESSIONID", "abc123", null));
		store.addCookie(cookie("remember", "13800000000", new Date(now + 86400000L)));
		store.addCookie(cookie("old", "x", new Date(now - 86400000L)));
		assertTrue(Http.save());

		store.clear();
		assertTrue(Http.load());
		Map<String, Cookie> loaded = new HashMap<String, Cookie>();
		for (Cookie c : Http.getCookieStore().getCookies())
			loaded.put(c.getName(), c);
		assertEquals(2, loaded.size());
		assertEquals("abc123", loaded.get("JSESSIONID").getValue());
		assertNull(loaded.get("JSESSIONID").getExpiryDate());
		assertEquals("wap.cmread.com", loaded.get("remember").getDomain());
		assertEquals((now + 86400000L) / 1000, loaded.get("remember").getExpiryDate().getTime() / 1000);
	}
}
