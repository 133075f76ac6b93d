/*
 * Plays a splash animation on this view while driving the alpha of a separate logo ImageView. The
 * first onDraw records the size and starts an AutoScrollHandler loop that invalidates about every
 * 10 ms and adds 30 to time per tick; each redraw calls startCartoon, which starts each Cartoon
 * once time passes its startTime, moves it, fades it and marks it finished. When every Cartoon is
 * finished, play turns false, and the handler calls the ShowEndsListener and recycles the bitmaps.
 * setLogoImg must be called before the first Cartoon starts, and setShowEndsListener before the
 * animation ends.
 */
package com.dormerel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.evtetro.novel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */
public class WelcomeView extends View {
    /**
     * Used as the only Cartoon's cycle and as the threshold at which a Cartoon finishes once it
     * has faded to 0.
     */
    private static final int CIRCLE = 1;
    /**
     * 是否继续运行动画
     */
    public boolean play = true;
    /**
     * 是否已经开始播放动画
     */
    boolean started = false;
    /**
     * 视图宽度
     */
    int width = 0;
    /**
     * 视图高度
     */
    int heigt = 0;
    /**
     * 所有动画片段列表
     */
    List<Cartoon> cartoonList = new ArrayList<>();
    /**
     * 画笔
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 动画计时
     */
    public long time = 0;
    /**
     * 透明跟新速度
     */
    public int increment = 2;
    /**
     * logo透射等级
     */
    int logoAlpha = 0;
    /**
     * Its image is replaced when the first Cartoon starts, and its alpha then follows the
     * animation.
     */
    ImageView logoImg;
    Context context;

    public WelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The single Cartoon starts fully opaque at x -50, drifts right 0.3 px per frame and fades
        // out; with increment 2 it needs 128 frames to go from 255 to 0, and its cycle is already
        // CIRCLE, so reaching 0 finishes it.
        Cartoon car0 = new Cartoon();
        car0.photo = BitmapFactory.decodeResource(getResources(), R.drawable.a);
        car0.alpha = 255;
        car0.nonceX = -50;
        car0.nonceY = 0;
        car0.incrementX = 0.3F;
        car0.incrementY = 0;
        car0.cycle = CIRCLE;
        car0.alphaStatus = false;
        car0.startTime = 0L;
        cartoonList.add(car0);
    }

    public void setLogoImg(ImageView logoImg) {
        this.logoImg = logoImg;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getWidth and getHeight are 0 before layout, so the size is read again on each draw until
        // both are positive.
        if (width <= 0 || heigt <= 0) {
            width = getWidth();
            heigt = getHeight();
        }
        startCartoon(canvas);
        // Guards against starting a second handler loop on later redraws; the first tick comes
        // after 100 ms.
        if (!started) {
            started = true;
            new AutoScrollHandler().sendMessageDelayed(new Message(), 100);
        }
    }

    public void startCartoon(Canvas canvas) {
        for (int i = 0; i < cartoonList.size(); i++) {
            Cartoon car = cartoonList.get(i);
            // The test is strictly greater, so a Cartoon with startTime 0 does not start on the
            // first frame at time 0, only after the first tick.
            if (car.status == 0) {
                if (time > car.startTime) {
                    car.status = 1;
                    if (i == 0) {
                        // 此处替换为logo
                        logoImg.setImageResource(R.drawable.lsxy);
                    }
                }
            }
            if (car.status == 1) {
                // X坐标改变
                if (car.nonceX > width - car.photo.getWidth() && car.nonceX <= 0) {
                    car.nonceX += car.incrementX;
                }
                // Y坐标改变
                if (car.nonceY > heigt - car.photo.getHeight() && car.nonceY <= 0) {
                    car.nonceY += car.incrementY;
                }
                // 透出改变
                if (car.alphaStatus) {
                    // Alpha is clamped to 0..255; for example 1 minus an increment of 2 becomes 0
                    // rather than -1.
                    if ((car.alpha + increment) <= 255) {
                        car.alpha += increment;
                    } else {
                        car.alpha = 255;
                    }
                } else {
                    if ((car.alpha - increment) >= 0) {
                        car.alpha -= increment;
                    } else {
                        car.alpha = 0;
                    }
                }
                paint.setAlpha(car.alpha);
                // The first two Cartoons set the logo alpha directly; later ones only ever
                // brighten it, with logoAlpha holding the highest alpha seen.
                if (logoImg != null && (i == 0 || i == 1)) {
                    logoImg.setAlpha(car.alpha);
                } else if (car.alpha > logoAlpha) {
                    logoAlpha = car.alpha;
                    logoImg.setAlpha(logoAlpha);
                }
                if (play) {
                    canvas.drawBitmap(car.photo, car.nonceX, car.nonceY, paint);
                }
                // 是循环效果的动画，设置透出时的透出循环，有透出则绘画
                if (car.cycle == 0) {
                    if (car.alpha >= 255) {
                        car.cycle = 1;
                        car.alphaStatus = false;
                    } else if (car.alpha <= 0) {
                        car.alphaStatus = true;
                    }
                }
                // Once a Cartoon at or past CIRCLE reaches alpha 0 it is finished, and play stays
                // true only if some other Cartoon is not yet finished.
                if (car.status == 1 && car.cycle >= CIRCLE) {
                    if (car.alpha <= 0) {
                        car.status = 2;
                        play = false;
                        for (Cartoon _car : cartoonList) {
                            if (_car.status != 2) {
                                play = true;
                            }
                        }
                    }
                }
            }
        }
    }

    public void clearCartoon() {
        for (Cartoon car : cartoonList) {
            if (car.photo != null) {
                car.photo.recycle();
            }
        }
    }

    /**
     * State of one animation piece, changed by startCartoon on each redraw.
     */
    class Cartoon {
        /**
         * 动画片段
         */
        public Bitmap photo = null;
        /**
         * 透出度
         */
        public int alpha = 0;
        /**
         * x方向跟新量
         */
        public float incrementX = 0;
        /**
         * y方向更新量
         */
        public float incrementY = 0;
        /**
         * 当前x坐标
         */
        public float nonceX = 0;
        /**
         * 当前y坐标
         */
        public float nonceY = 0;
        /**
         * 透出度状态
         */
        public boolean alphaStatus = false;
        /**
         * 动画循环次数,0为无限循环
         */
        public int cycle = 0;
        /**
         * 动画计时超过此值后开始执行
         */
        public long startTime = 0;
        /**
         * 状态，0为动画未开始，1为正在执行，2为已经执行完毕
         */
        public int status = 0;
    }

    class AutoScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each tick adds 30 to time while waiting only 10 ms, so time counts ticks in steps of
            // 30 rather than measuring milliseconds.
            invalidate();
            if (play) {
                sendMessageDelayed(new Message(), 10);
                time += 30;
            } else {
                // The final tick still invalidates, but finished Cartoons are skipped in
                // startCartoon, so the recycled bitmaps are not drawn again.
                showEndsListener.showEnd();
                clearCartoon();
            }
        }
    }

    public void setShowEndsListener(ShowEndsListener showEndsListener) {
        this.showEndsListener = showEndsListener;
    }

    private ShowEndsListener showEndsListener;

    public interface ShowEndsListener {
        public void showEnd();
    }

}
