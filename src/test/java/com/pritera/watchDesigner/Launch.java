package com.pritera.watchDesigner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host: the designer as a launcher activity on a 480x800
 * screen, given taps ("x,y;x,y" in -Dtaps), then the live wallpaper. The host's surface is a
 * Canvas over a bitmap; the frames go to target/designer.png and target/wallpaper.png.
 * Run with: mvn test -Dtest=Launch [-Dtaps="240,650;400,650"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Launch {

	@Test
	public void run() throws Exception {
		ActivityController<watchDesigner> designer= Robolectric.buildActivity(watchDesigner.class).create().start().resume();
		watchDesigner.Panel panel= panel(designer.get());
		for (String tap : System.getProperty("taps", "").split(";")) {
			if (tap.isBlank()) {
				continue;
			}
			String[] xy= tap.trim().split(",");
			tap(panel, Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			panel.updatePhysics();
		}
		save(frame(panel), "target/designer.png");
		designer.pause();

		LWP_watch.WatchEngine engine= wallpaperEngine();
		Bitmap wallpaper= Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		engine.updatePhysics();
		engine.onDraw(new Canvas(wallpaper));
		save(wallpaper, "target/wallpaper.png");
	}

	static watchDesigner.Panel panel(watchDesigner activity) {
		return (watchDesigner.Panel)activity.rl.getChildAt(0);
	}

	/** A finger's release at a frame point: down, then up. */
	static void tap(View view, int x, int y) {
		long now= SystemClock.uptimeMillis();
		MotionEvent down= MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up= MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/** The panel's next frame on the surface the host would give. */
	static Bitmap frame(watchDesigner.Panel panel) {
		Bitmap bitmap= Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		panel.onDraw(new Canvas(bitmap));
		return bitmap;
	}

	/** The wallpaper service and its engine as Android's wallpaper host creates and shows them. */
	static LWP_watch.WatchEngine wallpaperEngine() {
		LWP_watch service= Robolectric.setupService(LWP_watch.class);
		LWP_watch.WatchEngine engine= (LWP_watch.WatchEngine)service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);
		return engine;
	}

	static void save(Bitmap bitmap, String path) throws Exception {
		try (FileOutputStream out= new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
