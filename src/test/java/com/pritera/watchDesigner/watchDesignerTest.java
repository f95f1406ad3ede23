/*
 * Drives the designer as a user would and checks the effects on drawn frames and on the saved
 * preferences. Each step is a tap at a 480x800 frame point followed by one panel tick. Frames are
 * sampled with near and count against drawable pixels. Several tests seed the shared
 * "watchDesigner" preferences before start() so the panel loads them. saved() forces the panel to
 * write its state, so reads see it without pausing. MyApp.reload and the MediaStandIn path are
 * static and are set where a test needs them.
 */
package com.pritera.watchDesigner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The designer's own jobs, driven as a user does: taps at frame points, the panel's ticks, Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class watchDesignerTest {
	/** A frame point on the face only, between the numbers ring and the graduations. */
	static final int FACE_X= 240, FACE_Y= 172;

	/**
	 * Set by start(); every test calls start() before it taps or reads a frame.
	 */
	ActivityController<watchDesigner> controller;
	watchDesigner.Panel panel;

	/**
	 * setup() runs the activity through create, start and resume, so the panel has loaded the
	 * preferences before the first tap.
	 */
	void start() {
		controller= Robolectric.buildActivity(watchDesigner.class).setup();
		panel= Launch.panel(controller.get());
	}

	/**
	 * The tick after the tap makes the panel apply it before the next frame or save is read.
	 */
	void tap(int x, int y) {
		Launch.tap(panel, x, y);
		panel.updatePhysics();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("watchDesigner", 0);
	}

	/** The saved designs, as pausing writes them. */
	SharedPreferences saved() {
		panel.saveSettings();
		return prefs();
	}

	/** The colour of drawable picN at (x, y). */
	static int pic(int n, int x, int y) {
		android.content.res.Resources res= RuntimeEnvironment.getApplication().getResources();
		// The drawable is looked up by name and decoded again on each call.
		return BitmapFactory.decodeResource(res, res.getIdentifier("drawable/pic" + n, null, "com.pritera.watchDesigner")).getPixel(x, y);
	}

	/**
	 * Alpha is ignored, and each colour channel must differ by under 10: (100, 50, 0) matches
	 * (109, 41, 9) but not (110, 50, 0).
	 */
	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 10 && Math.abs(Color.green(expected) - Color.green(actual)) < 10
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 10;
	}

	/** A picture file of one colour, as a camera would leave it. */
	static File photo(int width, int height, int colour) throws Exception {
		File file= File.createTempFile("photo", ".png");
		Bitmap bitmap= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out= new FileOutputStream(file)) {
			// PNG at full quality keeps the colour and its alpha exactly.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Counts the pixels near colour in the half-open box [left, right) x [top, bottom); (0, 50,
	 * 96, 140) covers 96 x 90 = 8640 pixels.
	 */
	static int count(Bitmap b, int left, int top, int right, int bottom, int colour) {
		int n= 0;
		for (int x= left; x < right; x++) {
			for (int y= top; y < bottom; y++) {
				n+= near(colour, b.getPixel(x, y)) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void opensWithRandomPartsDrawnBackToFront() {
		start();
		assertTrue(controller.get().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Bitmap frame= Launch.frame(panel);
		SharedPreferences p= saved();
		for (int i= 0; i < 5; i++) {
			// Checks the random parts of all five watches, 0 to 4, against the ranges the test
			// expects for each kind.
			assertTrue(p.getInt("face" + i, -1) >= 0 && p.getInt("face" + i, -1) <= 52);
			assertTrue(p.getInt("sec" + i, -1) >= 1000 && p.getInt("hour" + i, -1) <= 1030);
			assertTrue(p.getInt("num" + i, -1) >= 2000 && p.getInt("num" + i, -1) <= 2013);
			assertTrue(p.getInt("bezel" + i, -1) >= 3000 && p.getInt("bezel" + i, -1) <= 3008);
			assertTrue(p.getInt("back" + i, -1) >= 4000 && p.getInt("back" + i, -1) <= 4050);
		}
		// The background is sampled at (10, 300), clear of the watch, against the drawable's
		// corner pixel.
		assertTrue(near(pic(p.getInt("back0", 0), 5, 5), frame.getPixel(10, 300)));
		assertTrue(near(pic(p.getInt("face0", 0), 100, 100), frame.getPixel(FACE_X, FACE_Y)));
		// the minute hand (or the second hand over it) points at the current minute
		double angle= Math.toRadians(Calendar.getInstance().get(Calendar.MINUTE) * 6);
		// The test uses 6 degrees per minute and a point 110 px from (240, 340); at minute 15 the
		// angle is 90 degrees and the point is (350, 340).
		int hand= frame.getPixel(240 + (int)(110 * Math.sin(angle)), 340 - (int)(110 * Math.cos(angle)));
		assertTrue(near(pic(p.getInt("min0", 0), 15, 10), hand) || near(pic(p.getInt("sec0", 0), 15, 10), hand));
		// menu: the current tab's digit in white, the green title; the controls with "Select"
		assertTrue(count(frame, 0, 50, 96, 140, Color.WHITE) > 50);
		assertEquals(0, count(frame, 96, 50, 480, 140, Color.WHITE));
		assertTrue(count(frame, 0, 0, 480, 45, Color.GREEN) > 50);
		assertTrue(near(Color.rgb(70, 90, 140), frame.getPixel(20, 620)));
		assertTrue(count(frame, 130, 610, 350, 650, Color.GREEN) > 50);
	}

	/**
	 * Tapping (300, 100) selects tab 300 / 96 = 3. Afterwards the sliders, opened by the tap at
	 * (150, 750), must be closed again: (20, 620) shows the control colour.
	 */
	@Test
	public void tabSwitchesToThatWatchAndClosesTheSliders() {
		prefs().edit().putInt("face3", 7).putInt("which", 0).commit();
		start();
		tap(150, 750);
		tap(300, 100);
		Bitmap frame= Launch.frame(panel);
		assertTrue(near(pic(7, 100, 100), frame.getPixel(FACE_X, FACE_Y)));
		assertTrue(count(frame, 288, 50, 384, 140, Color.WHITE) > 50);
		assertTrue(near(Color.rgb(70, 90, 140), frame.getPixel(20, 620)));
		assertEquals(3, saved().getInt("which", -1));
	}

	@Test
	public void centreCyclesTheSelectionAndItsName() {
		prefs().edit().putInt("back0", 4010).putInt("sec0", 1030).commit();
		start();
		Bitmap face= Launch.frame(panel);
		Launch.tap(panel, 240, 650);
		Bitmap flash= Launch.frame(panel);
		// This frame is taken with no tick after the tap. The OR sets alpha to full, so only the
		// RGB channels must be black.
		assertEquals(Color.BLACK, flash.getPixel(10, 300) | 0xff000000);
		tap(400, 650);
		// Starting from the face, one centre tap selected the background, so a step right moves
		// 4010 to 4011.
		assertEquals(4011, saved().getInt("back0", 0));
		tap(240, 650);
		Bitmap second= Launch.frame(panel);
		tap(400, 650);
		// A second centre tap selected the second hand, and a step right from 1030 wraps to 1000.
		assertEquals(1000, saved().getInt("sec0", 0));
		// The green label counts differ between frames, so the name drawn under the controls
		// changes with the selection.
		assertNotEquals(count(face, 130, 655, 350, 695, Color.GREEN), count(flash, 130, 655, 350, 695, Color.GREEN));
		assertNotEquals(count(flash, 130, 655, 350, 695, Color.GREEN), count(second, 130, 655, 350, 695, Color.GREEN));
	}

	@Test
	public void stepsWrapAtBothEndsAndResetTheColour() throws Exception {
		File photo= photo(600, 600, Color.BLACK);
		prefs().edit().putInt("face0", 52).putInt("wat0red6", 100).putInt("back0", 4000).putString("userpic0", photo.getPath()).commit();
		start();
		// A step right from 52 wraps the face to 0 and resets the red tint to 240.
		tap(400, 650);
		assertEquals(0, saved().getInt("face0", -1));
		assertEquals(240, saved().getInt("wat0red6", -1));
		assertTrue(near(pic(0, 100, 100), Launch.frame(panel).getPixel(FACE_X, FACE_Y)));
		tap(10, 650);
		assertEquals(52, saved().getInt("face0", -1));
		assertTrue(near(pic(52, 100, 100), Launch.frame(panel).getPixel(FACE_X, FACE_Y)));
		// Changing the face leaves the photo path alone.
		assertEquals(photo.getPath(), saved().getString("userpic0", ""));
		tap(240, 650);
		tap(10, 650);
		// Stepping left from 4000 wraps the background to 4050, and the photo path is cleared to
		// "".
		assertEquals(4050, saved().getInt("back0", -1));
		assertEquals("", saved().getString("userpic0", null));
		assertTrue(near(pic(4050, 5, 5), Launch.frame(panel).getPixel(10, 300)));
	}

	@Test
	public void randomWatchKeepsBackgroundTintAndPhoto() throws Exception {
		File photo= photo(600, 600, Color.BLACK);
		prefs().edit().putInt("back0", 4020).putString("userpic0", photo.getPath()).putInt("wat0red1", 100).putInt("wat0green6", 100)
				.putInt("wat0blue7", 100).putInt("wat0green5", 100).commit();
		start();
		// After a tap at (40, 750), the seeded red1 and green6 tints are back at 240 while blue7
		// stays at 100. The background and photo are kept, and the bezel becomes 3001.
		tap(40, 750);
		// the graduations, not selected, are drawn untinted too
		assertTrue(near(pic(3001, 100, 7), Launch.frame(panel).getPixel(240, 154)));
		SharedPreferences p= saved();
		assertEquals(3001, p.getInt("bezel0", 0));
		assertEquals(240, p.getInt("wat0red1", 0));
		assertEquals(240, p.getInt("wat0green6", 0));
		assertEquals(100, p.getInt("wat0blue7", 0));
		assertEquals(4020, p.getInt("back0", 0));
		assertEquals(photo.getPath(), p.getString("userpic0", ""));
		assertTrue(p.getInt("num0", 0) >= 2000 && p.getInt("num0", 0) <= 2013);
	}

	@Test
	public void slidersTintTheSelectedPartAndBackClosesThem() {
		start();
		int before= Launch.frame(panel).getPixel(FACE_X, FACE_Y);
		tap(150, 750);
		Bitmap open= Launch.frame(panel);
		assertTrue(near(Color.rgb(220, 220, 220), open.getPixel(20, 470)));
		long now= android.os.SystemClock.uptimeMillis();
		// A lone ACTION_DOWN at (120, 580) is enough to move the slider. It sets red for the
		// selected part to 120.
		panel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 120, 580, 0));
		panel.updatePhysics();
		assertEquals(120, saved().getInt("wat0red6", 0));
		int after= Launch.frame(panel).getPixel(FACE_X, FACE_Y);
		// A red of 120 out of 240 halves the face's red: 200 becomes about 100, and green is
		// unchanged.
		assertEquals(Color.red(before) / 2.0, Color.red(after), 10);
		assertEquals(Color.green(before), Color.green(after), 10);
		tap(60, 500);
		assertFalse(near(Color.rgb(220, 220, 220), Launch.frame(panel).getPixel(20, 470)));
		tap(150, 750);
		Activity activity= controller.get();
		// The first Back only closes the open sliders. The second one finishes the activity.
		activity.onBackPressed();
		assertFalse(near(Color.rgb(220, 220, 220), Launch.frame(panel).getPixel(20, 470)));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pausingKeepsEveryWatchForTheNextStart() {
		start();
		tap(400, 650);
		tap(150, 750);
		// With the sliders open, a tap at (300, 590) sets red6 to 300, and the tab tap at (200,
		// 100) picks 200 / 96 = 2.
		tap(300, 590);
		tap(200, 100);
		controller.pause();
		// The snapshot holds the first pause's values for comparison after the restart.
		Map<String, ?> kept= Map.copyOf(prefs().getAll());
		// Five watches of 8 + 24 keys each, plus "which", make 161 entries.
		assertEquals(5 * (8 + 24) + 1, kept.size());
		assertEquals(2, kept.get("which"));
		assertEquals(300, kept.get("wat0red6"));
		start();
		controller.pause();
		// A restart followed by a pause must write back exactly what it loaded.
		assertEquals(kept, prefs().getAll());
	}

	/** Stands in for Android's media provider: answers the DATA column with the picked file's path. */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * Read by query; tests set it before delivering a pick result.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor uses the caller's projection and one row holding only path.
			MatrixCursor cursor= new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pickedPhotoBecomesTheKeptBackground() throws Exception {
		start();
		tap(240, 750);
		ShadowActivity.IntentForResult pick= shadowOf(controller.get()).peekNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// half transparent, as a PNG may be: over the new, black frame it shows at half strength
		File photo= photo(2000, 1000, Color.argb(128, 250, 130, 0));
		MediaStandIn.path= photo.getPath();
		// The authority matches the result URIs below, so the activity's query reaches this
		// provider.
		Robolectric.setupContentProvider(MediaStandIn.class, "media.standin");
		shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media.standin/images/1")));
		// The 2000x1000 photo arrives as a background 1000 px wide.
		assertEquals(1000, panel.backPic.getWidth());
		// a picked file that doesn't decode keeps the photo
		MediaStandIn.path= File.createTempFile("note", ".txt").getPath();
		shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media.standin/images/2")));
		assertEquals(1000, panel.backPic.getWidth());
		// Alpha 128 over black gives about 250 x 128 / 255 = 125, 130 x 128 / 255 = 65 and 0.
		assertTrue(near(Color.rgb(125, 65, 0), Launch.frame(panel).getPixel(10, 300)));
		controller.pause();
		assertEquals(photo.getPath(), prefs().getString("userpic0", ""));
		start();
		assertTrue(near(Color.rgb(125, 65, 0), Launch.frame(panel).getPixel(10, 300)));
		controller.pause();
		assertTrue(photo.delete());
		start();
		// Once the file is gone, a restart falls back to the saved background drawable and clears
		// the path.
		assertTrue(near(pic(prefs().getInt("back0", 0), 5, 5), Launch.frame(panel).getPixel(10, 300)));
		assertEquals("", saved().getString("userpic0", null));
	}

	@Test
	public void wallpaperButtonSavesAndOpensTheChooserOrUpdates() throws Exception {
		start();
		MyApp.reload= false;
		tap(330, 750);
		// The tap saves first, so "which" is already 0 in the preferences.
		assertTrue(MyApp.reload);
		assertEquals(0, prefs().getInt("which", -1));
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(controller.get()).getNextStartedActivity().getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(controller.get()).setWallpaperComponent(new ComponentName(controller.get(), LWP_watch.class));
		// Once this service is the current live wallpaper, the same tap shows a toast instead of
		// opening the chooser.
		tap(330, 750);
		assertEquals("Live Wallpaper updated", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void moreAppsOpensTheStoreOrSaysNoNetwork() {
		start();
		tap(430, 750);
		Intent store= shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=example-developer", store.getDataString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With activity checking on, the store intent resolves to no activity, and the app shows
		// the "No Network" dialog instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(430, 750);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("No Network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
