/*
 * Stand-in: the request table of the local replacement server (server.BookServer). Each answer is
 * made from the catalogue (Catalog) and the request; sign-in and billing go through the Billing
 * stand-in. Requests are told apart by path, so every host name of stubs/hosts is served alike.
 */
package server;

import static server.Catalog.json;
import static server.Catalog.o;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.BookServer.Req;
import server.BookServer.Res;
import server.Catalog.Book;
import server.Catalog.Chapter;
import server.Catalog.Subject;

class Routes {
	static final String SITE = "http://wap.cmread.com";

	static Res answer(Req r) {
		String path = r.path.replaceAll("/{2,}", "/");
		if (path.startsWith("/third_client/")) // the "smallfash" variants carry the same data
			path = path.replace("/third_client/", "/ebook/").replace("/smallfash", "");
		String[] s = path.substring(1).split("/", -1);
		for (int i = 0; i < s.length; i++) {
			s[i] = BookServer.dec(s[i]);
		}
		String last = s[s.length - 1];
		if (path.startsWith("/r/p/") || path.startsWith("/r/f/") || path.startsWith("/sso/"))
			return cmread(r, last);
		if (s[0].equals("r") && s.length == 4 && last.equals("index.htm"))
			return chapter(r, s[1], s[2], Billing.session(r));
		if (s[0].equals("cover") && s.length == 2)
			return cover(last.replace(".png", ""));
		if (path.startsWith("/ebook/classes/book_class"))
			return Res.json(classTree());
		if (path.startsWith("/ebook/client_subject_classes/get_all_new_subject/") && s.length == 5)
			return subjects(s[4]);
		if (path.startsWith("/ebook/client_subject_class_image/"))
			return image(subject(last.replace(".png", ""), 1) != null, "icon.png");
		if (path.startsWith("/ebook/client_new_subject_image/")) {
			Subject sub = subject(last.replace(".jpg", ""), 3);
			return image(sub != null && Boolean.parseBoolean(sub.f[11]), "banner.png");
		}
		if (path.startsWith("/ebook/client_new_subjects/get_all_books_json/") && s.length >= 4) {
			Subject sub = subject(s[3], 3);
			return sub == null ? null : Res.json(json(o("books", bookList(sub.f[10].split(","), false))));
		}
		if (path.startsWith("/ebook/client_image_recommendations/get_all"))
			return banners();
		if (path.startsWith("/ebook/client_image_recommendations/show_cover/"))
			return image(banner(last) != null, "banner.png");
		if (path.startsWith("/book_searches/book_search"))
			return Res.json(searchWords());
		if (path.equals("/ebook/clients/get_all_params"))
			return params(r);
		if (path.startsWith("/ebook/classes/getbook/") && s.length == 6)
			return classBooks(s[3], Integer.parseInt(s[4]), Integer.parseInt(s[5]));
		if (path.contains("/cmbooks/twenty_book/") && s.length >= 4)
			return related(s[s.length - 2], last);
		if (path.startsWith("/ebook/cmbooks/update_status/") && s.length == 6)
			return updateStatus(s[3], s[4]);
		if (path.startsWith("/ebook/fonts/"))
			return fonts(s);
		if (path.endsWith("/speechservices/download/speechservice"))
			return Res.bytes(apk("speechservice", "1"), "application/vnd.android.package-archive");
		if (path.equals("/api.aspx"))
			return localApp(r);
		if (path.equals("/api") && "system.AppInfo.getApp".equals(r.p("m")))
			return silentUpdate(r);
		if ((s[0].equals("download") || s[0].equals("reader")) && last.endsWith(".apk"))
			return Res.bytes(apk(last, Catalog.site.getProperty("app.version")), "application/vnd.android.package-archive");
		if (Catalog.rankings.containsKey(last)) // the ranking lists sit under the prefix of R.string.new_rankings
			return Res.json(json(o("books", rankList(Catalog.filter(Catalog.rankings.get(last))))));
		return null;
	}

	// ---- wap.cmread.com: detail, catalogue, search, account, order, charge ----

	private static Res cmread(Req r, String page) {
		String sid = Billing.session(r);
		Book b = Catalog.books.get(r.p("bid"));
		switch (page) {
		case "viewdata.jsp":
			return b == null ? null : Res.json(json(detail(b)));
		case "catalogdata.jsp": {
			if (b == null) return null;
			int size = Math.max(1, r.num("pageSize", 10)), first = (Math.max(1, r.num("page", 1)) - 1) * size;
			List<Chapter> all = new ArrayList<Chapter>(b.chapters);
			if ("desc".equals(r.p("orderType"))) java.util.Collections.reverse(all);
			List<Object> list = new ArrayList<Object>();
			for (int i = first; i < Math.min(all.size(), first + size); i++) {
				list.add(o("cid", all.get(i).cid, "chapterName", all.get(i).title, "feeType", all.get(i).paid ? 1 : 0));
			}
			return Res.json(json(o("totalSize", all.size(), "chapterList", list)));
		}
		case "SearchInterface.jsp":
			return search(r.p("kw").trim().toLowerCase(), r.num("st", 1), Math.max(1, r.num("page", 1)));
		case "order.jsp":
			return order(r, sid);
		case "myspacedata.jsp":
			if (sid == null) return login("/r/p/myspacedata.jsp?vt=9", "");
			if ("1".equals(r.p("vt"))) // the WML space page, labels as in the client's my_space and order_record rules
				return wml("我的空间", "昵称：" + Billing.number(sid) + "<br/>余额：" + Billing.balance() + "<br/>"
						+ "<a href=\"/r/p/BuyTicketInterface.jsp?vt=9\">充值</a><br/><a href=\"/r/p/myorder.jsp?vt=1\">我的订购</a>");
			return Res.json(json(o("nickName", Billing.number(sid), "ticketBalance", String.valueOf(Billing.balance()),
					"transferUrl", SITE + "/r/p/BuyTicketInterface.jsp?vt=9")));
		case "myorder.jsp": { // this month's orders, and the link to last month's records
			if (sid == null) return login("/r/p/myorder.jsp?vt=1", "");
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar c = Calendar.getInstance();
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
			String thisMonth = f.format(c.getTime());
			c.add(Calendar.SECOND, -1); // the last second of last month
			String lastEnd = f.format(c.getTime()), lastStart = lastEnd.substring(0, 6) + "01000000";
			StringBuilder p = new StringBuilder("本月订购：<br/>");
			for (String[] or : Billing.orders(sid)) {
				Chapter ch = Catalog.chapters.get(or[1] + "/" + or[2]);
				if (or[0].compareTo(thisMonth) >= 0) p.append(ch.book.name).append(" ").append(ch.title).append(" 10书券<br/>");
			}
			return wml("我的订购", p + "上月订购：<a href=\"/r/p/consumedata.jsp?startTime=" + lastStart + "&amp;endTime=" + lastEnd
					+ "&amp;vt=9\">" + new SimpleDateFormat("yyyy年M月").format(c.getTime()) + "</a>");
		}
		case "consumedata.jsp": {
			// its login leads to the WML space page, whose "我的订购" link the client follows after the login
			if (sid == null) return login("/r/p/myspacedata.jsp?vt=1", "");
			List<Object> list = new ArrayList<Object>();
			for (String[] or : Billing.orders(sid)) {
				if (or[0].compareTo(r.p("startTime")) >= 0 && (r.p("endTime").isEmpty() || or[0].compareTo(r.p("endTime")) <= 0))
					list.add(o("contentName", Catalog.books.get(or[1]).name, "fee", "10"));
			}
			return Res.json(json(o("recordList", list)));
		}
		case "LogOutInterface.jsp":
			Billing.logout(sid);
			return Res.text("ok");
		case "BuyTicketInterface.jsp":
			return Res.json(json(o("postUrl", "/r/p/payTicket.jsp?vt=9&amp;bt=" + r.p("bt"))));
		case "payTicket.jsp":
			if (!Billing.paid()) return html("充值未完成：这里没有计费服务，余额仍为0。");
			Res go = html("充值成功");
			go.status = 302;
			go.headers.put("Location", SITE + "/r/f/payTicketResult?bt=" + r.p("bt"));
			return go;
		case "payTicketResult":
			return html(Billing.paid() ? "充值成功" : "充值未完成");
		case "login": // POST of the login form
			if (r.p("uname").isEmpty() || r.p("passwd").isEmpty())
				return login(r.q.getOrDefault("to", ""), "手机号或密码不能为空");
			return loggedIn(Billing.login(r.p("uname")), r.p("to"));
		case "smsautoLogin": // polled after the login SMS
			if (!Billing.smsCodeKnown(r.p("rm"))) return html("登录请求验证中，请稍候");
			URI to = URI.create(r.p("redirect_uri"));
			return loggedIn(Billing.login("SMS" + r.p("rm")), to.getRawPath() + (to.getRawQuery() == null ? "" : "?" + to.getRawQuery()));
		default:
			return null;
		}
	}

	/** Sets the new session cookie and answers what the login was for (else the user's space). */
	private static Res loggedIn(String sid, String to) {
		Req again = new Req();
		again.method = "GET";
		again.cookies.put(Billing.COOKIE, sid);
		int q = to.indexOf('?');
		again.path = to.isEmpty() ? "/r/p/myspacedata.jsp" : q < 0 ? to : to.substring(0, q);
		BookServer.parse(q < 0 ? null : to.substring(q + 1), again.q);
		Res res = answer(again);
		if (res == null) res = Res.text("ok");
		res.headers.put("Set-Cookie", Billing.COOKIE + "=" + sid + "; Path=/");
		return res;
	}

	/** The login JSON, for a request that needs a session; "to" is where the login leads back. */
	static Res login(String to, String error) {
		String cm = Billing.newSmsCode(), other = Billing.newSmsCode();
		return Res.json(json(o("errorMsg", error, "loginSubmitUrl", SITE + "/sso/oauth2/login?to=" + enc(to),
				"usernameField", "uname", "passwordField", "passwd", "rememberUname", "rememberUname",
				"smsTo", "10658000", "dxSmsto", "10659000", "ltSmsto", "10655000",
				"cmccContent", "DL" + cm + "[发送即登录书城]", "noCmccContent", "DL" + other + "[发送即登录书城]",
				"cmccRm", cm, "noCmccRm", other)));
	}

	/** A chapter: free ones for everybody; paid ones need a session and then an order. */
	static Res chapter(Req r, String bid, String cid, String sid) {
		Chapter c = Catalog.chapters.get(bid + "/" + cid);
		if (c == null) return null;
		if (c.paid && sid == null) return login("/r/" + bid + "/" + cid + "/index.htm?vt=9&cm=" + r.p("cm"), "");
		if (c.paid && !Billing.bought(sid, bid, cid))
			return Res.json(json(o("showName", Billing.number(sid), "orderMsg",
					"本章为收费章节，订购价格10书券，您的书券余额" + Billing.balance() + "。",
					"orderUrl", "/r/p/order.jsp?bid=" + bid + "&amp;cid=" + cid + "&amp;vt=9")));
		List<Chapter> all = c.book.chapters;
		// the first paragraph's indent: the client puts the next one's after each </p>
		StringBuilder html = new StringBuilder("&nbsp;&nbsp;&nbsp;&nbsp;");
		for (String para : c.text.split("\\|")) {
			html.append("<p>").append(para).append("</p>");
		}
		return Res.json(json(o("chapterSort", String.valueOf(c.sort), "name", c.title, "content", html.toString(),
				"preChapterId", c.sort > 1 ? all.get(c.sort - 2).cid : "",
				"nextChapterId", c.sort < all.size() ? all.get(c.sort).cid : "")));
	}

	private static Res order(Req r, String sid) {
		String bid = r.p("bid"), cid = r.p("cid");
		Chapter c = Catalog.chapters.get(bid + "/" + cid);
		if (c == null) return null;
		if (sid == null) return login("/r/p/order.jsp?bid=" + bid + "&cid=" + cid + "&vt=9", "");
		if (c.paid && !Billing.bought(sid, bid, cid)) {
			if (!Billing.paid())
				return Res.json(json(o("ErrorMsg", "订购不允许：您的书券余额不足（余额" + Billing.balance() + "），请先充值。")));
			Billing.order(sid, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), bid, cid);
		}
		return chapter(r, bid, cid, sid);
	}

	private static Map<String, Object> detail(Book b) {
		return o("showName", b.name, "category", b.cls.name, "author", b.author, "firstChpaterCid", b.chapters.isEmpty() ? "" : b.chapters.get(0).cid,
				"status", b.status, "lastChapterUpdateTime", b.updated, "clickValue", String.valueOf(b.clicks),
				"wordSize", String.valueOf(b.words), "chapterSize", b.chapters.size(), "desc", b.brief,
				"brief", b.brief, "bigCoverLogo", "/cover/" + b.bid + ".png", "smallCoverLogo", "/cover/" + b.bid + ".png");
	}

	/** st 1 = by name, 2 = by author, 3 = by keyword (keywords, name or brief); 10 a page. */
	private static Res search(String kw, int st, int page) {
		List<Book> hits = new ArrayList<Book>();
		for (Book b : Catalog.books.values()) {
			String in = st == 2 ? b.author : st == 3 ? String.join(",", b.keywords) + "," + b.name + "," + b.brief : b.name;
			if (!kw.isEmpty() && in.toLowerCase().contains(kw)) hits.add(b);
		}
		List<Object> list = new ArrayList<Object>();
		for (int i = (page - 1) * 10; i < Math.min(hits.size(), page * 10); i++) {
			Book b = hits.get(i);
			list.add(o("BookId", b.bid, "BookName", b.name, "BookCoverLogo", "/cover/" + b.bid + ".png", "BookAuthor", b.author,
					"BookStatus", b.status == 0 ? "连载" : "完结", "BookCategory", b.cls.name, "BookBrief", b.brief,
					"BookChapterTotalSize", b.chapters.size(), "BookUpdateTime", b.updated));
		}
		return Res.json(json(o("SearchResultTotalSize", hits.size(), "SearchResultList", list)));
	}

	private static Res cover(String bid) {
		Book b = Catalog.books.get(bid);
		return image(b != null, b == null ? null : "cover_" + b.group() + ".png");
	}

	// ---- SDK service hosts ----

	private static String classTree() {
		Map<String, Map<String, Map<String, Object>>> tops = new LinkedHashMap<String, Map<String, Map<String, Object>>>();
		for (Catalog.Cls c : Catalog.classes) {
			if (!tops.containsKey(c.top)) tops.put(c.top, new LinkedHashMap<String, Map<String, Object>>());
			Map<String, Map<String, Object>> seconds = tops.get(c.top);
			if (!seconds.containsKey(c.secondId)) {
				seconds.put(c.secondId, o("id", c.secondId, "name", c.secondName, "childs", new ArrayList<Object>()));
			}
			Map<String, Object> second = seconds.get(c.secondId);
			((List<Object>) second.get("childs")).add(o("id", c.id, "name", c.name));
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, Map<String, Map<String, Object>>> e : tops.entrySet()) {
			list.add(o("name", e.getKey(), "childs", new ArrayList<Object>(e.getValue().values())));
		}
		return json(o("time", Catalog.site.getProperty("time"), "class", list));
	}

	private static Res subjects(String zone) {
		Map<String, Map<String, Object>> classes = new LinkedHashMap<String, Map<String, Object>>();
		int classNo = 0;
		for (Subject sub : Catalog.subjects) {
			String[] f = sub.f;
			if (!f[0].equals(zone)) continue;
			if (!classes.containsKey(f[1])) {
				classNo++;
				classes.put(f[1], o("name", f[2], "identification", f[1], "client_subjects", new ArrayList<Object>()));
			}
			Map<String, Object> cl = classes.get(f[1]);
			((List<Object>) cl.get("client_subjects")).add(o("classification", f[4], "bref_name", f[6], "name", f[5],
					"identification", f[3], "bref_introduction", f[7], "introduction", f[8], "bid", f[9], "bids", f[10],
					"has_cover", Boolean.parseBoolean(f[11]), "begin", f[12], "end", f[13], "client_subject_class_id", classNo));
		}
		if (classes.isEmpty()) return null;
		return Res.json(json(o("timestmap", Catalog.site.getProperty("time"), "client_subject_classes", new ArrayList<Object>(classes.values()))));
	}

	/** The subject (field 3 = its id) or subject class (field 1) with that identification. */
	private static Subject subject(String id, int field) {
		for (Subject sub : Catalog.subjects) {
			if (sub.f[field].equals(id)) return sub;
		}
		return null;
	}

	private static String[] banner(String id) {
		for (String[] b : Catalog.banners) {
			if (b[0].equals(id)) return b;
		}
		return null;
	}

	/** Blocks of "id\ntype\ncontent", each ended by a blank line. */
	private static Res banners() {
		StringBuilder sb = new StringBuilder();
		for (String[] b : Catalog.banners) {
			sb.append(b[0]).append('\n').append(b[1]).append('\n').append(b[2]).append("\n\n");
		}
		return Res.text(sb.toString());
	}

	/** Hot words, made from the catalogue: titles and authors by clicks, and the keywords. */
	private static String searchWords() {
		List<Object> names = new ArrayList<Object>(), authors = new ArrayList<Object>(), keys = new ArrayList<Object>();
		List<String> seen = new ArrayList<String>();
		for (Book b : Catalog.filter("top=")) {
			names.add(o("name", b.name));
			authors.add(o("name", b.author));
			for (String k : b.keywords) {
				if (!seen.contains(k) && seen.add(k)) keys.add(o("name", k));
			}
		}
		return json(o("time", Catalog.site.getProperty("time"), "search", Arrays.asList(
				o("name", "书名", "childs", Arrays.asList(o("name", "热门书名", "childs", names))),
				o("name", "作者", "childs", Arrays.asList(o("name", "热门作者", "childs", authors))),
				o("name", "关键字", "childs", Arrays.asList(o("name", "热门关键字", "childs", keys))))));
	}

	/** Client parameters: the font list when the client's copy (its updatetime) is older. */
	private static Res params(Req r) {
		StringBuilder sb = new StringBuilder();
		int ours = Integer.parseInt(Catalog.site.getProperty("fonts.updatetime"));
		if (r.q.containsKey("font_style") && r.num("font_style", 0) < ours) {
			List<Object> fonts = new ArrayList<Object>();
			for (String id : Catalog.site.stringPropertyNames()) {
				if (!id.startsWith("font.")) continue;
				String[] f = Catalog.site.getProperty(id).split("\\|");
				String base = "http://wap.reader.example/ebook/fonts/";
				fonts.add(o("Font", o("id", Integer.parseInt(f[0]), "name", f[1], "src_url", base + f[0] + ".ttf",
						"cover_url", base + "cover/" + f[0] + ".png", "preview_url", base + "preview/" + f[0] + ".png",
						"size", Catalog.file(f[2]).length(), "download_count", Integer.parseInt(f[3]))));
			}
			sb.append("font_style\n").append(json(o("updatetime", ours, "Fonts", fonts)));
		}
		return Res.text(sb.toString());
	}

	/** /ebook/fonts/<id>.ttf, /ebook/fonts/cover/<id>.png, /ebook/fonts/preview/<id>.png */
	private static Res fonts(String[] s) {
		String id = s[s.length - 1].replaceAll("\\.(ttf|png)$", ""), f = Catalog.site.getProperty("font." + id);
		if (f == null) return null;
		if (s.length == 3) return Res.bytes(Catalog.bytes(f.split("\\|")[2]), "font/ttf");
		return image(true, s[2].equals("cover") ? "icon.png" : "banner.png");
	}

	private static Res classBooks(String cls, int offset, int count) {
		List<Book> all = Catalog.filter("cls=" + cls);
		List<Object> list = new ArrayList<Object>();
		for (int i = offset; i < Math.min(all.size(), offset + count); i++) {
			list.add(o("Cmbook", book(all.get(i), false)));
		}
		return Res.json(json(o("total_count", all.size(), "offset", offset, "book", list)));
	}

	/** Up to twenty other books: the same category first, then the same channel. */
	private static Res related(String bid, String category) {
		Book self = Catalog.books.get(bid);
		List<Object> list = new ArrayList<Object>();
		for (int pass = 0; pass < 2; pass++) {
			for (Book b : Catalog.filter("top=")) {
				boolean same = b.cls.name.equals(category) || b.cls.secondName.equals(category);
				boolean near = self != null && b.cls.top.equals(self.cls.top);
				if (b != self && list.size() < 20 && (pass == 0 ? same : near && !same))
					list.add(o("Cmbook", book(b, false)));
			}
		}
		return Res.json(json(list));
	}

	private static Res updateStatus(String bid, String cid) {
		Chapter c = Catalog.chapters.get(bid + "/" + cid);
		if (c == null) return null;
		List<Chapter> all = c.book.chapters;
		return Res.json(json(o("status", c.book.status, "nextChapterId", c.sort < all.size() ? all.get(c.sort).cid : "",
				"remainChapterNum", String.valueOf(all.size() - c.sort))));
	}

	private static List<Object> bookList(String[] bids, boolean withClass) {
		List<Object> list = new ArrayList<Object>();
		for (String bid : bids) {
			if (Catalog.books.containsKey(bid)) list.add(book(Catalog.books.get(bid), withClass));
		}
		return list;
	}

	private static List<Object> rankList(List<Book> books) {
		List<Object> list = new ArrayList<Object>();
		for (Book b : books) {
			list.add(book(b, true));
		}
		return list;
	}

	/** A book in the SDK services' form: status 1 serial, 2 finished. */
	private static Map<String, Object> book(Book b, boolean withClass) {
		Map<String, Object> m = o("bid", b.bid, "name", b.name, "status", b.status == 0 ? 1 : 2, "word_num", b.words + " 字",
				"author", b.author, "introduction", b.brief, "cover_url", "/cover/" + b.bid + ".png");
		if (withClass) m.put("class", Integer.parseInt(b.cls.id));
		return m;
	}

	// ---- the local app: version file, notice, silent update ----

	private static Res localApp(Req r) {
		String v = Catalog.site.getProperty("app.version");
		switch (r.p("action")) {
		case "update":
			return Res.json(json(o("version", v, "updateMsg", Catalog.site.getProperty("app.updateMsg"),
					"downUrl", "http://reader.novel.example/download/ExampleUpdate-" + v + ".apk")));
		case "msg":
			String notice = Catalog.site.getProperty("notice", "");
			return Res.json(json(o("return", !notice.isEmpty(), "content", notice)));
		default:
			return null;
		}
	}

	/** The silent update: a newer version than the posted versionCode gets its download URL. */
	private static Res silentUpdate(Req r) {
		String v = Catalog.site.getProperty("app.version");
		boolean newer = r.num("versionCode", Integer.MAX_VALUE) < Integer.parseInt(v);
		return Res.json(json(o("update", newer ? 1 : 0, "version", v, "versionName", Catalog.site.getProperty("app.versionName"),
				"updateMsg", Catalog.site.getProperty("app.updateMsg"),
				"downUrl", newer ? "http://update.example:8269/download/ExampleUpdate-" + v + ".apk" : "")));
	}

	// ---- helpers ----

	/** A stand-in package: a zip whose one entry says what it is. */
	static byte[] apk(String name, String version) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.setLevel(0);
				zip.putNextEntry(new ZipEntry("stand-in.txt"));
				byte[] line = ("Stand-in package " + name + ", version " + version + ", from the local test server.\n")
						.getBytes(StandardCharsets.UTF_8);
				for (int i = 0; i < 64; i++) {
					zip.write(line);
				}
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Res image(boolean exists, String file) {
		return exists ? Res.bytes(Catalog.bytes(file), "image/png") : null;
	}

	private static Res wml(String title, String card) {
		Res r = Res.text("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" "
				+ "\"http://www.wapforum.org/DTD/wml_1.1.xml\"><wml><card title=\"" + title + "\"><p>" + card + "</p></card></wml>");
		r.type = "text/vnd.wap.wml; charset=UTF-8";
		return r;
	}

	private static Res html(String text) {
		Res r = Res.text("<html><body><p>" + text + "</p></body></html>");
		r.type = "text/html; charset=UTF-8";
		return r;
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
