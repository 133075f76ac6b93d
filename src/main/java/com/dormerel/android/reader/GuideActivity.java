/*
 * Shows a beginner's guide as a series of images that the user pages through by swiping. A
 * VelocityTracker records the touch movement, and when the finger lifts, the horizontal speed
 * decides whether to go back or forward. The field index holds the current page, starting at 1,
 * and moving forward past page 3 finishes the activity.
 */
package com.dormerel.android.reader;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evtetro.novel.R;

/**
 * 新手指导
 */
public class GuideActivity extends BaseActivity {

	ImageView guideImg;
	ImageView guideImgBack;
	/**
	 * Current guide page, 1 to 3. When it reaches 4, the activity closes.
	 */
	int index = 1;

	private VelocityTracker mVelocityTracker;

	/**
	 * Speed threshold in pixels per second, matching the units set by
	 * computeCurrentVelocity(1000).
	 */
	private static final int SNAP_VELOCITY = 100;
	private Animation guideLeftInAnim;
	private Animation guideRightInAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);

		guideImg = (ImageView) findViewById(R.id.guideImg);
		guideImgBack = (ImageView) findViewById(R.id.guideImg_back);

		guideRightInAnim = AnimationUtils.loadAnimation(this,
				R.anim.guide_right_in);
		guideLeftInAnim = AnimationUtils
				.loadAnimation(this, R.anim.guide_left_in);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is obtained lazily here and released on every ACTION_UP, so each gesture
		// starts with fresh movement data.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		// 将当前用户的滑动操作计入手势轨迹
		mVelocityTracker.addMovement(event);
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			// 向右滑动，回到上一页
			if ((int) velocityTracker.getXVelocity() > SNAP_VELOCITY) {
				// A right swipe on page 1 does nothing. For example, a swipe at 500 px/s on page 2
				// sets index to 1 and shows a1 on both images.
				if (index > 1) {
					index--;
					guideImg.startAnimation(guideLeftInAnim);
					switch (index) {
					case 1:
						guideImgBack.setImageResource(R.drawable.a1);
						guideImg.setImageResource(R.drawable.a1);
						break;
					case 2:
						guideImgBack.setImageResource(R.drawable.a1);
						guideImg.setImageResource(R.drawable.a2);
						break;
					case 3:
						guideImgBack.setImageResource(R.drawable.a3);
						break;
					default:
						break;
					}

				}
			}// 否则前进到下一页
			else if ((int) velocityTracker.getXVelocity() <= SNAP_VELOCITY) {
				// Every lift with an x velocity of at most 100 moves forward, including a plain
				// tap (velocity 0) and any left swipe. On page 3, index becomes 4 and the activity
				// finishes.
				if (index <= 3) {
					index++;
					guideImg.startAnimation(guideRightInAnim);
					switch (index) {
					case 1:
						guideImgBack.setImageResource(R.drawable.a1);
						guideImg.setImageResource(R.drawable.a1);
						break;
					case 2:
						guideImgBack.setImageResource(R.drawable.a1);
						guideImg.setImageResource(R.drawable.a2);
						break;
					case 3:
						guideImgBack.setImageResource(R.drawable.a2);
						guideImg.setImageResource(R.drawable.a3);
						break;
					case 4:
						finish();
						break;
					default:
						break;

					}
				}
			}
			// Releases the tracker back to the system and clears the field, so the next touch
			// obtains a new one.
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}

			break;

		}

		return true;
	}
}
