package com.welrivio.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welrivio.sdk.data.ResourceExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays a chapter's text (and its image places) into pages and draws the current page, with a
 * header (book and chapter name) and a footer (battery, progress), into a Canvas. Positions
 * are character offsets into the chapter content, so they stay valid when the layout changes.
 */
public class PageFactory {
	private static PageFactory pageFactory;

	private static final Pattern IMG = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

	private Context context;
	private ResourceExchange res;

	private int width, height;
	private int fontSize, lineSpace, paragraphSpace, marginWidth, marginTopBottom;
	private int customLine, customParagraph, customEdge, customTopBottom;
	private int readMode;
	private int textColor, bgColor;
	private Drawable bgDrawable;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private String name = "";
	private String chapterName = "";
	private String content = "";
	private final List<Block> blocks = new ArrayList<Block>();

	private Page page = new Page();
	private Page preloaded;
	private boolean lastPage, firstPage;

	private float batteryPercent = 1.0f;

	private int voiceCursor;

	/** A tappable image place in the chapter text. */
	public static class ChapterImage {
		private final int id;
		private final String url;

		public ChapterImage(int id, String url) {
			this.id = id;
			this.url = url;
		}

		public int getId() {
			return id;
		}

		public String getUrl() {
			return url;
		}
	}

	/** Part of a paragraph: text [start, end) of the content, or an image tag. */
	private static class Block {
		int start, end;
		boolean paragraphEnd;
		ChapterImage image;
	}

	/** A line or an image placed on a page. */
	private static class Item {
		int start, end;
		int y, height;
		boolean paragraphEnd;
		ChapterImage image;
		RectF rect;
	}

	private static class Page {
		int begin, end;
		List<Item> items = new ArrayList<Item>();
	}

	public static PageFactory instance(Context context, int width, int height, int fontSize, int lineSpace,
			int paragraphSpace, int marginWidth, int marginTopBottom, int readMode, String typeFace) {
		if (pageFactory == null)
			pageFactory = new PageFactory(context, width, height, fontSize, lineSpace, paragraphSpace, marginWidth,
					marginTopBottom, readMode, typeFace);
		return pageFactory;
	}

	public static void destroy() {
		pageFactory = null;
	}

	private PageFactory(Context context, int width, int height, int fontSize, int lineSpace, int paragraphSpace,
			int marginWidth, int marginTopBottom, int readMode, String typeFace) {
		this.context = context;
		this.res = ResourceExchange.instance(context);
		this.width = width;
		this.height = height;
		this.fontSize = fontSize;
		this.lineSpace = customLine = lineSpace;
		this.paragraphSpace = customParagraph = paragraphSpace;
		this.marginWidth = customEdge = marginWidth;
		this.marginTopBottom = customTopBottom = marginTopBottom;
		paint.setTextSize(fontSize);
		infoPaint.setTextSize(getInfoSize());
		setTypeFace(typeFace);
		setReadMode(readMode);
	}

	private int getInfoSize() {
		return Math.max(12, Math.min(width, height) / 28);
	}

	private int getTop() {
		return getInfoSize() * 2 + marginTopBottom;
	}

	private int getBottom() {
		return height - (int) getBottomHeight() - marginTopBottom;
	}

	public float getBottomHeight() {
		return getInfoSize() * 2;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/** Splits the content into paragraphs on line ends and takes its image tags out as images. */
	public void openbook(String chapterName, String content) {
		this.chapterName = chapterName == null ? "" : chapterName;
		this.content = content == null ? "" : content;
		blocks.clear();
		int imageId = 0;
		int start = 0;
		int len = this.content.length();
		while (start <= len) {
			int nl = this.content.indexOf('\n', start);
			int end = nl < 0 ? len : nl;
			int textEnd = end > start && this.content.charAt(end - 1) == '\r' ? end - 1 : end;
			int first = blocks.size();
			Matcher m = IMG.matcher(this.content).region(start, textEnd);
			int pos = start;
			while (m.find()) {
				addText(pos, m.start());
				Block b = new Block();
				b.start = m.start();
				b.end = m.end();
				Matcher s = SRC.matcher(m.group());
				b.image = new ChapterImage(imageId++, s.find() ? s.group(1) : "");
				blocks.add(b);
				pos = m.end();
			}
			addText(pos, textEnd);
			if (blocks.size() > first)
				blocks.get(blocks.size() - 1).paragraphEnd = true;
			if (nl < 0)
				break;
			start = nl + 1;
		}
		page = layout(0, Integer.MAX_VALUE);
		preloaded = null;
		lastPage = firstPage = false;
		initVoice();
	}

	private void addText(int start, int end) {
		for (int i = start; i < end; i++) {
			char c = content.charAt(i);
			if (!Character.isWhitespace(c) && c != '\u3000') {
				Block b = new Block();
				b.start = start;
				b.end = end;
				blocks.add(b);
				return;
			}
		}
	}

	/** Lines of a text block from 'from' to 'to', broken to the page width. */
	private List<Item> lines(Block b, int from, int to) {
		List<Item> list = new ArrayList<Item>();
		float max = width - 2 * marginWidth;
		int i = Math.max(from, b.start);
		while (i < to) {
			int j = i;
			float w = 0;
			while (j < to) {
				float cw = paint.measureText(content, j, j + 1);
				if (w + cw > max && j > i)
					break;
				w += cw;
				j++;
			}
			Item item = new Item();
			item.start = i;
			item.end = j;
			list.add(item);
			i = j;
		}
		if (!list.isEmpty() && to >= b.end && b.paragraphEnd)
			list.get(list.size() - 1).paragraphEnd = true;
		return list;
	}

	private Item imageItem(Block b) {
		Item item = new Item();
		item.start = b.start;
		item.end = b.end;
		item.image = b.image;
		item.paragraphEnd = b.paragraphEnd;
		return item;
	}

	private int contentHeight(Item item) {
		return item.image != null ? Math.min(fontSize * 5, (getBottom() - getTop()) / 2) : fontSize;
	}

	private int fullHeight(Item item) {
		return contentHeight(item) + lineSpace + (item.paragraphEnd ? paragraphSpace : 0);
	}

	/** Fills a page forward from 'begin', never past 'limit'. */
	private Page layout(int begin, int limit) {
		Page p = new Page();
		int len = content.length();
		begin = Math.max(0, Math.min(begin, len));
		p.begin = begin;
		p.end = begin;
		int y = getTop();
		int bottom = getBottom();
		for (Block b : blocks) {
			if (b.end <= begin)
				continue;
			List<Item> items = new ArrayList<Item>();
			if (b.image != null)
				items.add(imageItem(b));
			else
				items = lines(b, begin, Math.min(b.end, limit));
			for (Item item : items) {
				if (item.start >= limit || (y + contentHeight(item) > bottom && !p.items.isEmpty()))
					return finish(p, limit);
				item.y = y;
				item.height = contentHeight(item);
				p.items.add(item);
				p.end = item.end;
				y += fullHeight(item);
			}
			if (b.end >= limit)
				break;
		}
		p.end = Math.min(len, limit);
		return p;
	}

	private Page finish(Page p, int limit) {
		// the page ends where the next text starts, so no skipped break is left between pages
		int next = content.length();
		for (Block b : blocks) {
			if (b.end > p.end) {
				next = Math.max(b.start, p.end);
				break;
			}
		}
		p.end = Math.min(next, limit);
		return p;
	}

	/** The start of the page that ends at 'end'. */
	private int layoutBack(int end) {
		int avail = getBottom() - getTop();
		int total = -1;
		int begin = end;
		for (int k = blocks.size() - 1; k >= 0; k--) {
			Block b = blocks.get(k);
			if (b.start >= end)
				continue;
			List<Item> items = new ArrayList<Item>();
			if (b.image != null)
				items.add(imageItem(b));
			else
				items = lines(b, b.start, Math.min(b.end, end));
			for (int i = items.size() - 1; i >= 0; i--) {
				Item item = items.get(i);
				int t = total < 0 ? contentHeight(item) : total + fullHeight(item);
				if (t > avail && total >= 0)
					return begin;
				total = t;
				begin = item.start;
			}
		}
		return 0;
	}

	public int getCurrentPageBegin() {
		return page.begin;
	}

	public void setCurrentPageBegin(int begin) {
		if (begin >= content.length() && content.length() > 0)
			begin = layoutBack(content.length());
		page = layout(begin, Integer.MAX_VALUE);
		preloaded = null;
		initVoice();
	}

	/** Lays the current page out again from its start, after a setting changed. */
	public void CurrentPage() {
		page = layout(page.begin, Integer.MAX_VALUE);
		preloaded = null;
	}

	public boolean nextPage() {
		firstPage = false;
		if (page.end >= content.length()) {
			lastPage = true;
			return false;
		}
		lastPage = false;
		page = preloaded != null && preloaded.begin == page.end ? preloaded : layout(page.end, Integer.MAX_VALUE);
		preloaded = null;
		initVoice();
		return true;
	}

	public void prePage() {
		lastPage = false;
		if (page.begin <= firstTextStart()) {
			firstPage = true;
			return;
		}
		firstPage = false;
		int end = page.begin;
		page = layout(layoutBack(end), end);
		preloaded = null;
		initVoice();
	}

	private int firstTextStart() {
		return blocks.isEmpty() ? 0 : blocks.get(0).start;
	}

	/** true when the last nextPage() could not move */
	public boolean islastPage() {
		return lastPage;
	}

	/** true when the last prePage() could not move */
	public boolean isfirstPage() {
		return firstPage;
	}

	public boolean preloadNextPage() {
		if (page.end >= content.length())
			return false;
		preloaded = layout(page.end, Integer.MAX_VALUE);
		return true;
	}

	public void onDrawpreloadPage(Canvas c) {
		draw(c, preloaded != null ? preloaded : page);
	}

	public void onDrawPage(Canvas c) {
		draw(c, page);
	}

	private void draw(Canvas c, Page p) {
		if (bgDrawable != null) {
			bgDrawable.setBounds(0, 0, width, height);
			bgDrawable.draw(c);
		} else
			c.drawColor(bgColor);

		paint.setColor(textColor);
		Paint.FontMetrics fm = paint.getFontMetrics();
		for (Item item : p.items) {
			if (item.image != null) {
				drawImagePlace(c, item);
				continue;
			}
			c.drawText(content, item.start, item.end, marginWidth, item.y - fm.ascent * fontSize / (fm.descent - fm.ascent), paint);
		}

		int info = getInfoSize();
		infoPaint.setColor(textColor);
		infoPaint.setAlpha(180);
		int edge = Math.max(marginWidth, info / 2);
		c.drawText(ellipsize(name, (width - 2 * edge) / 2), edge, info * 3 / 2, infoPaint);
		String chapter = ellipsize(chapterName, (width - 2 * edge) / 2 - info);
		c.drawText(chapter, width - edge - infoPaint.measureText(chapter), info * 3 / 2, infoPaint);

		// footer: battery at the left, progress at the right
		int fy = height - info / 2;
		Paint line = new Paint(infoPaint);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(Math.max(1, info / 12));
		RectF shell = new RectF(edge, fy - info * 0.8f, edge + info * 1.8f, fy);
		c.drawRect(shell, line);
		c.drawRect(shell.right, shell.top + info * 0.2f, shell.right + info * 0.15f, shell.bottom - info * 0.2f, infoPaint);
		float inner = Math.max(0f, Math.min(1f, batteryPercent)) * (shell.width() - 4);
		c.drawRect(shell.left + 2, shell.top + 2, shell.left + 2 + inner, shell.bottom - 2, infoPaint);
		float progress = content.length() == 0 ? 100f : 100f * p.end / content.length();
		String percent = String.format("%.1f%%", progress);
		c.drawText(percent, width - edge - infoPaint.measureText(percent), fy, infoPaint);
	}

	private void drawImagePlace(Canvas c, Item item) {
		int w = Math.min(width - 2 * marginWidth, item.height * 4 / 3);
		int left = (width - w) / 2;
		item.rect = new RectF(left, item.y, left + w, item.y + item.height);
		Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
		box.setColor(textColor);
		box.setAlpha(40);
		c.drawRect(item.rect, box);
		box.setAlpha(200);
		box.setStyle(Paint.Style.STROKE);
		box.setStrokeWidth(2);
		c.drawRect(item.rect, box);
		String label = "图片";
		c.drawText(label, item.rect.centerX() - paint.measureText(label) / 2, item.rect.centerY() + fontSize / 3, paint);
	}

	private String ellipsize(String s, int max) {
		if (infoPaint.measureText(s) <= max)
			return s;
		int n = s.length();
		while (n > 0 && infoPaint.measureText(s, 0, n) + infoPaint.measureText("…") > max)
			n--;
		return s.substring(0, n) + "…";
	}

	public ChapterImage getClickChapterImage(float x, float y) {
		for (Item item : page.items) {
			if (item.image != null && item.rect != null && item.rect.contains(x, y))
				return item.image;
		}
		return null;
	}

	public int getTextsize() {
		return fontSize;
	}

	public void settextsize(int size) {
		fontSize = size;
		paint.setTextSize(size);
	}

	public int getLineSpaceing() {
		return lineSpace;
	}

	public void setLineSpaceing(int space) {
		lineSpace = customLine = space;
	}

	public int getParagraphSpaceing() {
		return paragraphSpace;
	}

	public void setParagraphSpaceing(int space) {
		paragraphSpace = customParagraph = space;
	}

	public int getMarginWidth() {
		return marginWidth;
	}

	public void setMarginWidth(int margin) {
		marginWidth = customEdge = margin;
	}

	public int getMarginTopBottom() {
		return marginTopBottom;
	}

	public void setMarginTopBottom(int margin) {
		marginTopBottom = customTopBottom = margin;
	}

	/** Spacing presets: 1 compact, 2 simple, 3 clean; 4 goes back to the custom values. */
	public void setStyle(int style) {
		switch (style) {
		case 1:
			apply(fontSize / 5, fontSize / 3, fontSize / 2, fontSize / 3);
			break;
		case 2:
			apply(fontSize / 2, fontSize * 2 / 3, fontSize, fontSize * 2 / 3);
			break;
		case 3:
			apply(fontSize * 4 / 5, fontSize, fontSize * 3 / 2, fontSize);
			break;
		default:
			apply(customLine, customParagraph, customEdge, customTopBottom);
			break;
		}
	}

	private void apply(int line, int paragraph, int edge, int topBottom) {
		lineSpace = line;
		paragraphSpace = paragraph;
		marginWidth = edge;
		marginTopBottom = topBottom;
	}

	public void setTypeFace(String path) {
		Typeface tf = Typeface.DEFAULT;
		if (path != null) {
			try {
				tf = Typeface.createFromFile(path);
			} catch (Exception e) {
				tf = Typeface.DEFAULT;
			}
		}
		paint.setTypeface(tf);
	}

	/** 0 literary, 1 night, 2 parchment, 3 eye, 4 reminiscence, 5 girl, 6 blue, 7 purple, 8 refinement */
	public void setReadMode(int mode) {
		readMode = mode;
		bgDrawable = null;
		textColor = color("textcolor", Color.BLACK);
		String bg = null;
		switch (mode) {
		case 0:
			bg = "iqiyoo_reader_bg_literary";
			break;
		case 1:
			bgColor = color("reader_bg_night", Color.BLACK);
			textColor = color("textcolor_night", Color.GRAY);
			break;
		case 3:
			bg = "iqiyoo_reader_bg_eye";
			break;
		case 4:
			bg = "iqiyoo_reader_bg_reminiscence";
			break;
		case 5:
			bg = "iqiyoo_reader_bg_girls";
			break;
		case 6:
			bgColor = 0xFFCFE3F5;
			break;
		case 7:
			bgColor = 0xFFE4D8EE;
			break;
		case 8:
			bg = "iqiyoo_reader_bg_refinement";
			break;
		default:
			bg = "iqiyoo_reader_bg_parchment_paper";
			break;
		}
		if (bg != null) {
			int id = res.getdrawable(bg);
			if (id != 0)
				bgDrawable = context.getResources().getDrawable(id);
			bgColor = Color.WHITE;
		}
	}

	private int color(String name, int dflt) {
		int id = res.getcolor(name);
		return id != 0 ? context.getResources().getColor(id) : dflt;
	}

	public void resize(int w, int h) {
		width = w;
		height = h;
		infoPaint.setTextSize(getInfoSize());
		CurrentPage();
	}

	public void setBatteryPercent(float percent) {
		batteryPercent = percent;
	}

	/** Starts reading aloud again from the top of the current page. */
	public void initVoice() {
		voiceCursor = page.begin;
	}

	/** The next paragraph (or its part on this page) to read aloud; null when the page is done. */
	public String getNextVoiceContent() {
		for (Block b : blocks) {
			if (b.image != null || b.end <= voiceCursor)
				continue;
			int s = Math.max(b.start, voiceCursor);
			if (s >= page.end)
				break;
			int e = Math.min(b.end, page.end);
			voiceCursor = e;
			String text = content.substring(s, e).replace('\u3000', ' ').trim();
			if (text.length() == 0)
				continue;
			return text;
		}
		voiceCursor = page.end;
		return null;
	}
}
