package com.dormerel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Start command (not a test): builds the application from the manifest, launches the launcher
 * activity with its launch intent, lets it settle, writes the screen to a PNG and prints the texts
 * shown; a screen that it starts (the first-run guide) follows on top the same way.
 * Run: mvn -B test -Dtest=StartApp [-Dstart.dir=target]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		server.BookServer.start(); // the replacement of the servers that the online jobs call
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Each screen that the shown one starts comes on top of it, as the host would show it.
		for (int screens = 0; intent != null && screens < 5; screens++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			View root = activity.getWindow().getDecorView();
			settle(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String png = System.getProperty("start.dir", "target") + "/start-" + cls.getSimpleName() + ".png";
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== " + cls.getName() + " (screen written to " + png + ")");
			printTexts(root);
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
	}

	/** About six seconds of 60 Hz frames, each drawn the way the display would. */
	private static void settle(View root) throws InterruptedException {
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 360; i++) {
			root.draw(new Canvas(frame));
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence hint = ((TextView) v).getHint();
			if (t.length() > 0) {
				System.out.println(t);
			} else if (hint != null) {
				System.out.println("[" + hint + "]");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
