/*
 * Checks that the wallpaper engine draws the watch saved in preference slot 2, scaled to its
 * surface, and rebuilds it when MyApp.reload is set. The test seeds preferences, builds the engine
 * through Launch.wallpaperEngine, then samples pixels after each updatePhysics and onDraw pair.
 */
package com.pritera.watchDesigner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 12: the live wallpaper shows the saved watch and reloads it when the designer asks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class LWP_watchTest {

	@Test
	public void drawsTheSavedWatchScaledAndReloadsWhenAsked() throws Exception {
		watchDesignerTest.prefs().edit().putInt("which", 2).putInt("face2", 9).putInt("back2", 4003).commit();
		LWP_watch.WatchEngine engine= Launch.wallpaperEngine();
		// The engine, already made visible by wallpaperEngine, must have its next frame queued 100
		// ms ahead of the current uptime.
		assertEquals(Duration.ofMillis(100), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())));
		// At half the 480x800 screen, every design coordinate halves, so the face is sampled at
		// FACE_X/2, FACE_Y/2.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 240, 400);
		Bitmap half= Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
		engine.updatePhysics();
		engine.onDraw(new Canvas(half));
		assertTrue(watchDesignerTest.near(watchDesignerTest.pic(9, 100, 100), half.getPixel(watchDesignerTest.FACE_X / 2, watchDesignerTest.FACE_Y / 2)));
		assertTrue(watchDesignerTest.near(watchDesignerTest.pic(4003, 5, 5), half.getPixel(5, 150)));

		// a half transparent photo lies at half strength over the last frame
		int before= half.getPixel(5, 150);
		File photo= watchDesignerTest.photo(600, 900, Color.argb(128, 250, 130, 0));
		watchDesignerTest.prefs().edit().putInt("face2", 11).putString("userpic2", photo.getPath()).commit();
		// updatePhysics must read the new preferences and clear this flag.
		MyApp.reload= true;
		engine.updatePhysics();
		assertFalse(MyApp.reload);
		engine.onDraw(new Canvas(half));
		assertTrue(watchDesignerTest.near(watchDesignerTest.pic(11, 100, 100), half.getPixel(watchDesignerTest.FACE_X / 2, watchDesignerTest.FACE_Y / 2)));
		// Alpha 128 mixes about half and half: a previous red of 100 becomes (100+250)/2 = 175,
		// and blue halves because the photo has none.
		assertTrue(watchDesignerTest.near(Color.rgb((Color.red(before) + 250) / 2, (Color.green(before) + 130) / 2, Color.blue(before) / 2), half.getPixel(5, 150)));

		engine.onVisibilityChanged(false);
		// A zero time means the looper holds no task, so a hidden engine queues no more frames.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
