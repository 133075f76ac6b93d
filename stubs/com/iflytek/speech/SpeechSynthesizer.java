/*
 * Stand-in for the speech engine SDK's SpeechSynthesizer (the engine is a separate app on the
 * device and is not rebuilt here). It produces no sound: it answers init once on the main
 * looper, and for each text reports begin, then completion after a time that grows with the
 * text length and shrinks with the "speed" parameter. Pause holds the remaining time, resume
 * goes on with it, stop drops it.
 */
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer implements ISpeechModule {
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Map<String, String> params = new HashMap<String, String>();

	private SynthesizerListener listener;

	private Runnable completion;

	private long remaining;

	private long startedAt;

	private boolean speaking;

	private boolean destroyed;

	public SpeechSynthesizer(Context context, final InitListener initListener) {
		handler.post(new Runnable() {
			public void run() {
				if (!destroyed && initListener != null)
					initListener.onInit(SpeechSynthesizer.this, 0);
			}
		});
	}

	public int setParameter(String key, String value) {
		params.put(key, value);
		return 0;
	}

	public String getParameter(String key) {
		return params.get(key);
	}

	public int startSpeaking(String text, SynthesizerListener l) {
		if (destroyed || text == null)
			return 1;
		cancel();
		listener = l;
		int speed = 50;
		try {
			speed = Math.max(1, Integer.parseInt(params.get("speed")));
		} catch (Exception e) {
		}
		// about 8 characters a second at speed 50
		remaining = text.length() * 125L * 50 / speed;
		speaking = true;
		try {
			l.onSpeakBegin();
		} catch (Exception e) {
		}
		schedule();
		return 0;
	}

	private void schedule() {
		startedAt = SystemClock.uptimeMillis();
		completion = new Runnable() {
			public void run() {
				completion = null;
				speaking = false;
				try {
					listener.onCompleted(0);
				} catch (Exception e) {
				}
			}
		};
		handler.postDelayed(completion, remaining);
	}

	private void cancel() {
		if (completion != null)
			handler.removeCallbacks(completion);
		completion = null;
	}

	public int pauseSpeaking(SynthesizerListener l) {
		if (!speaking || completion == null)
			return 1;
		cancel();
		remaining = Math.max(0, remaining - (SystemClock.uptimeMillis() - startedAt));
		try {
			l.onSpeakPaused();
		} catch (Exception e) {
		}
		return 0;
	}

	public int resumeSpeaking(SynthesizerListener l) {
		if (!speaking || completion != null)
			return 1;
		try {
			l.onSpeakResumed();
		} catch (Exception e) {
		}
		schedule();
		return 0;
	}

	public int stopSpeaking(SynthesizerListener l) {
		cancel();
		speaking = false;
		return 0;
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public boolean destory() {
		cancel();
		speaking = false;
		destroyed = true;
		return true;
	}
}
