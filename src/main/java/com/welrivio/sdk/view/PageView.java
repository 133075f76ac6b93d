package com.welrivio.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.welrivio.sdk.interf.OnFinisher;

/**
 * Shows the reader's page bitmaps. A page turn (curl, slide or none) follows the touch events
 * that the activity hands to doTouchEvent; auto-read reveals the next page from the top down
 * and then calls its OnFinisher. The view consumes no touches itself.
 */
public class PageView extends View {
	public static final int EFFECT_NONE = 0;
	public static final int EFFECT_TURN = 1;
	public static final int EFFECT_SHIFT = 2;

	private static final int AUTO_READ_TICK = 50;
	private static final int PROGRESS_MAX = 10000;

	private int width, height;
	private int effectType = EFFECT_TURN;

	private Bitmap current, next;

	private float downX, touchX;
	private boolean toRight;
	private boolean turning;
	private float progress;
	private final Scroller scroller;

	private int autoReadState = 0;
	private int autoReadSpeed = 7;
	private float revealY;
	private OnFinisher onFinisher;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Runnable autoReadTick = new Runnable() {
		public void run() {
			if (autoReadState != 1)
				return;
			// a line of about 1/30 of the page at speed 7 every 0.4 s
			revealY += height * autoReadSpeed / 1680f;
			if (revealY >= height) {
				revealY = height;
				invalidate();
				if (onFinisher != null)
					onFinisher.onFinished();
				return;
			}
			invalidate();
			postDelayed(this, AUTO_READ_TICK);
		}
	};

	public PageView(Context context) {
		super(context);
		scroller = new Scroller(context);
	}

	public void setScreen(int w, int h) {
		width = w;
		height = h;
	}

	/** 0 none, 1 curl, 2 slide */
	public void setEffectType(int type) {
		effectType = type;
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		this.current = current;
		this.next = next;
	}

	/** The turn's corner: a touch in the left half turns back. */
	public void calcCornerXY(float x, float y) {
		toRight = x < width / 2f;
		downX = touchX = x;
	}

	public boolean DragToRight() {
		return toRight;
	}

	public boolean doTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = touchX = event.getX();
			progress = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = event.getX();
			turning = true;
			progress = dragProgress();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touchX = event.getX();
			turning = true;
			progress = dragProgress();
			// the factory has already moved: the turn always completes
			int from = (int) (progress * PROGRESS_MAX);
			scroller.startScroll(from, 0, PROGRESS_MAX - from, 0,
					effectType == EFFECT_NONE ? 0 : (int) (500 * (1 - progress)));
			invalidate();
			break;
		}
		return true;
	}

	private float dragProgress() {
		if (width <= 0)
			return 0;
		float d = toRight ? touchX - downX : downX - touchX;
		return Math.max(0f, Math.min(1f, d / width));
	}

	@Override
	public void computeScroll() {
		if (!turning)
			return;
		if (scroller.computeScrollOffset()) {
			progress = scroller.getCurrX() / (float) PROGRESS_MAX;
			invalidate();
		}
		else if (scroller.isFinished() && progress > 0 && scroller.getFinalX() == PROGRESS_MAX) {
			endTurn();
			invalidate();
		}
	}

	private void endTurn() {
		turning = false;
		progress = 0;
		scroller.setFinalX(0);
		scroller.forceFinished(true);
		if (next != null)
			current = next;
	}

	public void abortAnimation() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
			endTurn();
		}
		turning = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (current == null)
			return;
		if (autoReadState != 0 && next != null) {
			canvas.drawBitmap(current, 0, 0, null);
			canvas.save();
			canvas.clipRect(0, 0, width, revealY);
			canvas.drawBitmap(next, 0, 0, null);
			canvas.restore();
			paint.setColor(0x66000000);
			paint.setShader(null);
			canvas.drawRect(0, revealY, width, revealY + 3, paint);
			return;
		}
		if (!turning || next == null || next == current) {
			canvas.drawBitmap(current, 0, 0, null);
			return;
		}
		switch (effectType) {
		case EFFECT_SHIFT:
			if (toRight) {
				canvas.drawBitmap(current, 0, 0, null);
				canvas.drawBitmap(next, -width + width * progress, 0, null);
			} else {
				canvas.drawBitmap(next, 0, 0, null);
				canvas.drawBitmap(current, -width * progress, 0, null);
			}
			break;
		case EFFECT_TURN:
			if (toRight)
				drawCurl(canvas, next, current, -width + 2 * width * progress);
			else
				drawCurl(canvas, current, next, width - 2 * width * progress);
			break;
		default:
			canvas.drawBitmap(current, 0, 0, null);
			break;
		}
	}

	/**
	 * Draws 'page' folded back at the middle between the finger x and the right edge, with
	 * 'under' showing where the page is lifted.
	 */
	private void drawCurl(Canvas canvas, Bitmap page, Bitmap under, float x) {
		float fold = (x + width) / 2;
		canvas.drawBitmap(under, 0, 0, null);
		canvas.save();
		canvas.clipRect(0, 0, fold, height);
		canvas.drawBitmap(page, 0, 0, null);
		canvas.restore();

		// back of the lifted part: the page mirrored at the fold, paled
		float flapLeft = Math.max(0, x);
		canvas.save();
		canvas.clipRect(flapLeft, 0, fold, height);
		canvas.scale(-1, 1, fold, 0);
		canvas.drawBitmap(page, 0, 0, null);
		canvas.restore();
		paint.setShader(null);
		paint.setColor(0x99FFFFFF);
		canvas.drawRect(flapLeft, 0, fold, height, paint);

		// shadow on the page below, right of the fold
		float shadow = Math.min(30, width - fold);
		if (shadow > 0) {
			paint.setShader(new LinearGradient(fold, 0, fold + shadow, 0, 0x66000000, 0x00000000, Shader.TileMode.CLAMP));
			canvas.drawRect(fold, 0, fold + shadow, height, paint);
			paint.setShader(null);
		}
	}

	/** 0 off, 1 running, 2 paused */
	public int getAutoReadState() {
		return autoReadState;
	}

	public void startAutoRead(OnFinisher finisher) {
		onFinisher = finisher;
		removeCallbacks(autoReadTick);
		scroller.forceFinished(true);
		turning = false;
		revealY = 0;
		autoReadState = 1;
		invalidate();
		postDelayed(autoReadTick, AUTO_READ_TICK);
	}

	public void pauseAutoRead() {
		if (autoReadState == 1) {
			autoReadState = 2;
			removeCallbacks(autoReadTick);
		}
	}

	public void resumeAutoRead(OnFinisher finisher) {
		if (autoReadState == 2) {
			onFinisher = finisher;
			autoReadState = 1;
			postDelayed(autoReadTick, AUTO_READ_TICK);
		}
	}

	public void stopAutoRead() {
		autoReadState = 0;
		removeCallbacks(autoReadTick);
		revealY = 0;
		invalidate();
	}

	public void setAutoReadSpeed(int speed) {
		autoReadSpeed = Math.max(1, Math.min(20, speed));
	}

	public int getAutoReadSpeed() {
		return autoReadSpeed;
	}

	public void increaseAutoReadSpeed() {
		setAutoReadSpeed(autoReadSpeed + 1);
	}

	public void decreaseAutoReadSpeed() {
		setAutoReadSpeed(autoReadSpeed - 1);
	}
}
