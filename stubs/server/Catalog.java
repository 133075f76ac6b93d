/*
 * Stand-in: the catalogue of the local replacement server (server.BookServer), read once from the
 * plain data files in stubs/server/data/, plus a tiny JSON writer for its answers.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class Catalog {
	static final File DIR = new File("stubs/server/data");

	static class Cls {
		String top, secondId, secondName, id, name;
	}

	static class Book {
		String bid, name, author, updated, brief;
		String[] keywords;
		int status, words, clicks;
		Cls cls;
		List<Chapter> chapters = new ArrayList<Chapter>();

		/** "boy", "girl" or "publish": picks the cover. */
		String group() {
			return cls.top.contains("男生") ? "boy" : cls.top.contains("女生") ? "girl" : "publish";
		}
	}

	static class Chapter {
		Book book;
		String cid, title, text;
		boolean paid;
		int sort;
	}

	static class Subject {
		String[] f; // zone, class id, class name, id, classification, name, short name, short intro, intro, bid, bids, cover, begin, end
	}

	static final List<Cls> classes = new ArrayList<Cls>();
	static final Map<String, Book> books = new LinkedHashMap<String, Book>();
	static final Map<String, Chapter> chapters = new LinkedHashMap<String, Chapter>();
	static final Map<String, String> rankings = new LinkedHashMap<String, String>();
	static final List<Subject> subjects = new ArrayList<Subject>();
	static final List<String[]> banners = new ArrayList<String[]>();
	static final Properties site = new Properties();

	static {
		try {
			for (String[] r : rows("classes.txt")) {
				Cls c = new Cls();
				c.top = r[0];
				c.secondId = r[1];
				c.secondName = r[2];
				c.id = r[3];
				c.name = r[4];
				classes.add(c);
			}
			for (String[] r : rows("books.txt")) {
				Book b = new Book();
				b.bid = r[0];
				b.name = r[1];
				b.author = r[2];
				for (Cls c : classes) {
					if (c.id.equals(r[3])) b.cls = c;
				}
				b.status = Integer.parseInt(r[4]);
				b.words = Integer.parseInt(r[5]);
				b.clicks = Integer.parseInt(r[6]);
				b.updated = r[7];
				b.keywords = r[8].split(",");
				b.brief = r[9];
				books.put(b.bid, b);
			}
			for (String[] r : rows("chapters.txt")) {
				String[] ids = r[1].split("-"); // a range "first-last": one chapter for each cid
				for (long id = Long.parseLong(ids[0]); id <= Long.parseLong(ids[ids.length - 1]); id++) {
					Chapter c = new Chapter();
					c.book = books.get(r[0]);
					c.cid = String.valueOf(id);
					c.paid = "1".equals(r[2]);
					c.book.chapters.add(c);
					c.sort = c.book.chapters.size();
					c.title = r[3].replace("%d", String.valueOf(c.sort));
					c.text = r[4].replace("%d", String.valueOf(c.sort));
					chapters.put(c.book.bid + "/" + c.cid, c);
				}
			}
			for (String[] r : rows("rankings.txt")) {
				rankings.put(r[0], r[1]);
			}
			for (String[] r : rows("subjects.txt")) {
				Subject s = new Subject();
				s.f = r;
				subjects.add(s);
			}
			banners.addAll(rows("banners.txt"));
			try (Reader in = Files.newBufferedReader(file("site.properties").toPath(), StandardCharsets.UTF_8)) {
				site.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("server data missing in " + DIR.getAbsolutePath(), e);
		}
	}

	static File file(String name) {
		return new File(DIR, name);
	}

	static byte[] bytes(String name) {
		try {
			return Files.readAllBytes(file(name).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** Tab-separated rows, comments and blank lines left out. */
	static List<String[]> rows(String name) throws IOException {
		List<String[]> out = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file(name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) out.add(line.split("\t", -1));
		}
		return out;
	}

	/** Books matching a ranking filter such as "top=男生 status=0" or "cls=101", most clicked first. */
	static List<Book> filter(String filter) {
		List<Book> out = new ArrayList<Book>();
		next: for (Book b : books.values()) {
			for (String term : filter.split(" ")) {
				String k = term.substring(0, term.indexOf('=')), v = term.substring(term.indexOf('=') + 1);
				if (k.equals("top") && !b.cls.top.contains(v) || k.equals("status") && b.status != Integer.parseInt(v)
						|| k.equals("cls") && !b.cls.id.equals(v))
					continue next;
			}
			out.add(b);
		}
		Collections.sort(out, new Comparator<Book>() {
			@Override
			public int compare(Book a, Book b) {
				return b.clicks - a.clicks;
			}
		});
		return out;
	}

	/** Builds a JSON object from key, value pairs (kept in order). */
	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
				write(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			for (Object e : (Collection<?>) v) {
				if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
				write(sb, e);
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}
}
