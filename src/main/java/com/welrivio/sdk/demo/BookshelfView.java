package com.welrivio.sdk.demo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welrivio.sdk.demo.Bookshelf.BookshelfItem;

/**
 * 书架：按顺序把 Bookshelf 里的书画成几排（封面、书名、更新数，管理模式下的勾选框）。
 * 点一本书时把它设为 tag 再 performClick；管理模式下只切换它的勾选状态。
 */
public class BookshelfView extends View {
	private static final int COLUMNS = 3;
	private static final int MIN_ROWS = 3;

	private boolean manageMode = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect coverSrc = new Rect();
	private BookshelfItem downItem = null;
	private float density;

	public BookshelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	public boolean isManageMode() {
		return manageMode;
	}

	public void setManageMode(boolean manageMode) {
		this.manageMode = manageMode;
		invalidate();
	}

	private int viewWidth() {
		int w = getWidth();
		return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
	}

	private int rowHeight() {
		int cellWidth = viewWidth() / COLUMNS;
		return cellWidth * 4 / 5 * 4 / 3 + (int) (40 * density);
	}

	/** 给每本书算出它在书架上的位置 */
	private void arrange() {
		Bookshelf shelf = Bookshelf.instance();
		int cellWidth = viewWidth() / COLUMNS;
		int coverWidth = cellWidth * 4 / 5;
		int coverHeight = coverWidth * 4 / 3;
		int rowHeight = rowHeight();
		for (int i = 0; i < shelf.size(); i++) {
			BookshelfItem item = shelf.getItem(i);
			int left = (i % COLUMNS) * cellWidth + (cellWidth - coverWidth) / 2;
			int top = (i / COLUMNS) * rowHeight + (int) (8 * density);
			if (item.rect == null)
				item.rect = new Rect();
			item.rect.set(left, top, left + coverWidth, top + coverHeight);
		}
	}

	@Override
	public void invalidate(Rect dirty) {
		// a book added since the last layout has no rect yet
		arrange();
		if (dirty == null)
			invalidate();
		else
			super.invalidate(dirty);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (width == 0)
			width = getResources().getDisplayMetrics().widthPixels;
		int cellWidth = width / COLUMNS;
		int rowHeight = cellWidth * 4 / 5 * 4 / 3 + (int) (40 * density);
		int rows = Math.max(MIN_ROWS, (Bookshelf.instance().size() + COLUMNS - 1) / COLUMNS);
		setMeasuredDimension(width, resolveSize(rows * rowHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		arrange();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		arrange();
		Bookshelf shelf = Bookshelf.instance();
		int rowHeight = rowHeight();
		int rows = Math.max(MIN_ROWS, (shelf.size() + COLUMNS - 1) / COLUMNS);
		int width = getWidth();
		// 书架的隔板
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0x8D, 0x5A, 0x2B));
		for (int r = 0; r < rows; r++) {
			int bottom = (r + 1) * rowHeight;
			canvas.drawRect(0, bottom - 6 * density, width, bottom, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < shelf.size(); i++) {
			drawItem(canvas, shelf.getItem(i));
		}
	}

	private void drawItem(Canvas canvas, BookshelfItem item) {
		Rect rect = item.rect;
		paint.setStyle(Paint.Style.FILL);
		if (item.cover != null) {
			coverSrc.set(0, 0, item.cover.getWidth(), item.cover.getHeight());
			canvas.drawBitmap(item.cover, coverSrc, rect, paint);
		} else {
			// 默认封面：蓝色书皮上写书名
			paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
			canvas.drawRect(rect, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(12 * density);
			canvas.drawText(shortName(item.name, 5), rect.centerX(), rect.centerY(), paint);
		}
		// 书名
		paint.setColor(Color.rgb(0x3E, 0x27, 0x23));
		paint.setTextSize(12 * density);
		canvas.drawText(shortName(item.name, 7), rect.centerX(), rect.bottom + 16 * density, paint);
		// 更新数
		if (item.updated || item.updateCount > 0) {
			float radius = 10 * density;
			paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
			canvas.drawCircle(rect.right, rect.top, radius, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(10 * density);
			canvas.drawText(String.valueOf(item.updateCount), rect.right, rect.top + 4 * density, paint);
		}
		// 管理模式的勾选框：选中为绿色实心，未选中为白色空框
		if (manageMode) {
			float size = 20 * density;
			float left = rect.right - size - 4 * density;
			float top = rect.bottom - size - 4 * density;
			paint.setColor(item.checked ? Color.rgb(0x2E, 0x7D, 0x32) : Color.WHITE);
			canvas.drawRect(left, top, left + size, top + size, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(Color.BLACK);
			canvas.drawRect(left, top, left + size, top + size, paint);
			if (item.checked) {
				paint.setColor(Color.WHITE);
				canvas.drawLine(left + size * 0.2f, top + size * 0.5f, left + size * 0.45f, top + size * 0.75f, paint);
				canvas.drawLine(left + size * 0.45f, top + size * 0.75f, left + size * 0.8f, top + size * 0.25f, paint);
			}
			paint.setStyle(Paint.Style.FILL);
		}
	}

	private static String shortName(String name, int max) {
		if (name == null)
			return "";
		return name.length() > max ? name.substring(0, max - 1) + "…" : name;
	}

	private BookshelfItem itemAt(float x, float y) {
		arrange();
		Bookshelf shelf = Bookshelf.instance();
		for (int i = 0; i < shelf.size(); i++) {
			BookshelfItem item = shelf.getItem(i);
			if (item.rect.contains((int) x, (int) y))
				return item;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downItem = itemAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			BookshelfItem item = itemAt(event.getX(), event.getY());
			if (item != null && item == downItem) {
				if (manageMode) {
					item.setChecked(!item.isChecked());
					invalidate();
				} else {
					setTag(item);
					performClick();
				}
			}
			downItem = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			downItem = null;
			break;
		}
		return true;
	}
}
