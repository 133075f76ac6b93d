package com.dormerel.android.doc;

import android.util.Xml;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.utils.FileUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * EPUB 书籍：META-INF/container.xml 指向 OPF，OPF 的 spine 给出各章顺序，NCX 目录给出章节标题。
 * 每个 spine 条目是一章，阅读位置是“章节序号 + 章内字符偏移”。
 */
public class EpubDocument extends Document {
	private static final Pattern CHARSET = Pattern.compile("encoding=[\"']([\\w-]+)[\"']");

	private final File mFile;
	/** 各章在 zip 中的条目名，与章节列表一一对应 */
	private final List<String> mChapterEntries = new java.util.ArrayList<String>();
	private int mCachedIndex = -1;
	private String mCachedText;

	public EpubDocument(Bookcase bookInfo, int lineSpacing, int paragraphSpacing) throws Exception {
		super(bookInfo, lineSpacing, paragraphSpacing);
		mFile = new File(bookInfo.filePath == null ? "" : bookInfo.filePath);
		if (!mFile.isFile()) {
			throw new FileNotFoundException("文件不存在：" + bookInfo.filePath);
		}
		ZipFile zip;
		try {
			zip = new ZipFile(mFile);
		} catch (IOException e) {
			throw new IOException("无法打开EPUB文件：" + bookInfo.filePath);
		}
		try {
			readStructure(zip);
		} catch (Exception e) {
			throw new IOException("EPUB文件格式错误：" + bookInfo.filePath);
		} finally {
			zip.close();
		}
		if (mChapterEntries.isEmpty()) {
			throw new IOException("EPUB文件中没有章节：" + bookInfo.filePath);
		}
		List<BookChapter> stored = MbookAppDAO.getInstance().getBookAllChapterList(bookInfo.id);
		if (stored.isEmpty()) {
			persistChapterList();
		}
	}

	private void readStructure(ZipFile zip) throws Exception {
		// container.xml → OPF 路径
		String opfPath = null;
		XmlPullParser parser = openXml(zip, "META-INF/container.xml");
		while (opfPath == null && parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(tag(parser))) {
				opfPath = parser.getAttributeValue(null, "full-path");
			}
		}
		String opfDir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";

		// OPF：manifest 与 spine
		Map<String, String> manifest = new HashMap<String, String>();
		List<String> spine = new java.util.ArrayList<String>();
		String tocId = null;
		parser = openXml(zip, opfPath);
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if ("item".equals(tag(parser))) {
				manifest.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
			} else if ("spine".equals(tag(parser))) {
				tocId = parser.getAttributeValue(null, "toc");
			} else if ("itemref".equals(tag(parser))) {
				spine.add(parser.getAttributeValue(null, "idref"));
			}
		}

		// NCX：章节标题（按文件名，去掉 # 片段）
		Map<String, String> titles = new HashMap<String, String>();
		String ncxHref = tocId == null ? null : manifest.get(tocId);
		if (ncxHref != null && zip.getEntry(resolve(opfDir, ncxHref)) != null) {
			String ncxPath = resolve(opfDir, ncxHref);
			String ncxDir = ncxPath.contains("/") ? ncxPath.substring(0, ncxPath.lastIndexOf('/') + 1) : "";
			parser = openXml(zip, ncxPath);
			String label = null;
			boolean inText = false;
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				int type = parser.getEventType();
				if (type == XmlPullParser.START_TAG && "text".equals(tag(parser))) {
					inText = true;
				} else if (type == XmlPullParser.END_TAG && "text".equals(tag(parser))) {
					inText = false;
				} else if (type == XmlPullParser.TEXT && inText) {
					label = parser.getText().trim();
				} else if (type == XmlPullParser.START_TAG && "content".equals(tag(parser))) {
					String src = resolve(ncxDir, parser.getAttributeValue(null, "src"));
					if (label != null && !titles.containsKey(src)) {
						titles.put(src, label);
					}
				}
			}
		}

		for (String idref : spine) {
			String href = manifest.get(idref);
			if (href == null || zip.getEntry(resolve(opfDir, href)) == null) {
				continue;
			}
			String entry = resolve(opfDir, href);
			String title = titles.get(entry);
			if (title == null) {
				title = mChapterList.isEmpty() ? mBookInfo.bookName : mChapterList.get(mChapterList.size() - 1).title;
			}
			BookChapter chapter = new BookChapter(0, mChapterList.size(), title);
			chapter.beginPosition = 0;
			mChapterList.add(chapter);
			mChapterEntries.add(entry);
		}
	}

	/** 相对路径换成 zip 条目名：去掉 # 片段、解码 %xx、处理 ../ */
	private static String resolve(String dir, String href) throws Exception {
		if (href.contains("#")) {
			href = href.substring(0, href.indexOf('#'));
		}
		String path = dir + URLDecoder.decode(href, "UTF-8");
		while (path.contains("/../")) {
			path = path.replaceFirst("[^/]*/\\.\\./", "");
		}
		return path.startsWith("./") ? path.substring(2) : path;
	}

	/** 去掉前缀的元素名（如 opf:item） */
	private static String tag(XmlPullParser parser) {
		String name = parser.getName();
		return name == null ? null : name.substring(name.indexOf(':') + 1);
	}

	private static XmlPullParser openXml(ZipFile zip, String name) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			throw new FileNotFoundException(name);
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(zip.getInputStream(entry), null);
		return parser;
	}

	@Override
	public String getChapterContent(int chapterIndex) throws Exception {
		if (chapterIndex != mCachedIndex) {
			ZipFile zip = new ZipFile(mFile);
			try {
				ZipEntry entry = zip.getEntry(mChapterEntries.get(chapterIndex));
				byte[] data = FileUtil.readAll(zip.getInputStream(entry));
				String head = new String(data, 0, Math.min(data.length, 200), "ISO-8859-1");
				Matcher m = CHARSET.matcher(head);
				mCachedText = htmlToText(new String(data, m.find() ? m.group(1) : "UTF-8"));
				mCachedIndex = chapterIndex;
			} finally {
				zip.close();
			}
		}
		return mCachedText;
	}

	/** XHTML 转纯文本：块级元素与 br 换行，去掉其余标签，解开常见实体 */
	static String htmlToText(String html) {
		String text = html.replaceAll("(?is)<head\\b.*?</head>|<script.*?</script>|<style.*?</style>", "")
				.replaceAll("\\s*\\n\\s*", " ")
				.replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr|blockquote)>", "\n")
				.replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&#160;", " ").replace("&amp;", "&");
		return text.replaceAll("[ \\t]*\\n[ \\t]*", "\n").replaceAll("\\n{2,}", "\n").trim();
	}
}
