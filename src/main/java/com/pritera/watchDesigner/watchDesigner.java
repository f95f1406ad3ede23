/*
 * Lets the user design five watch faces, each built from bundled pictures or a gallery photo, and
 * tint each part. The activity hosts a SurfaceView panel with a render thread that, about every 30
 * ms, sets the hand matrices from the current time, applies any pending part change or colour
 * change, and draws the design into a 480x800 off-screen bitmap that is scaled to the screen.
 * Touch handling on the UI thread only sets shared fields (selected, load, colorMod, showColMap,
 * whichWatch), and the render thread acts on them in updatePhysics. All five designs are read from
 * SharedPreferences when the panel is built. They are written back on pause and before the live
 * wallpaper is set.
 */
package com.pritera.watchDesigner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

public class watchDesigner extends Activity {

	/**
	 * One watch design. Each part is a number that is resolved to the drawable "pic" plus that
	 * number. The object also holds source and destination rectangles for the flat layers, a
	 * matrix for each hand, and per-part colour multipliers.
	 */
	class watchObject {
		 int face= 0;
		Rect faceSrcRect= new Rect();

Rect faceDesRect= new Rect();
		int hourHand= 0;
 int minHand= 0;
 int secHand= 0;

private int hourRot;

int numbers= 0;
Rect numbersSrcRect= new Rect();

Rect numbersDesRect= new Rect();

		int bezel= 0;
Rect bezelSrcRect= new Rect();

Rect bezelDesRect= new Rect();

		int back= 0;
Rect backSrcRect= new Rect();

Rect backDesRect= new Rect();

		String userPic= "";
private Matrix hourMatrix= new Matrix();

private Matrix minMatrix= new Matrix();

private Matrix secMatrix= new Matrix();
/**
 * Per-hand scale factors that the move methods apply before rotating. Width and height are scaled
 * separately.
 */
private float secWid= 0.4f;
private float secHeight= 0.7f;
private int secRot= 45;
private float minWid= 0.8f;
private float minHeight= 0.8f;
private float hourWid= 0.9f;
private float hourHeight= 0.5f;

private int minRot;
/**
 * First index is the channel (0 red, 1 green, 2 blue); second index is the part number used by
 * Panel.desc and paintBits. Only 0 to 7 are used, since maxConfigurables is 7. A value divided by
 * 240 gives that channel's multiplier, so the starting 240 means no tint.
 */
private int[][] rgb= new int[3][10];

public watchObject() {
for (int iLoop= 0; iLoop < 3; iLoop++) {
for (int jLoop= 0; jLoop < 10; jLoop++) {
rgb[iLoop][jLoop]= 240;

}
}
}
}

	private Panel _panel;
RelativeLayout rl;
private InterstitialAd interstitial;

    static boolean proVersion = false;
	/**
	 * While true, touches drag the colour sliders instead of pressing buttons, and the slider
	 * overlay is drawn; the back button closes it before it would leave.
	 */
	private boolean showColMap= false;
	private static final int SELECT_IMAGE= 0;
    private boolean amazonVersion = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gallery result: the photo is decoded at reduced size, the source rectangle is set to
		// cover the whole photo, and its path is stored so loadBack can reopen it after a restart.
		if (requestCode == SELECT_IMAGE) {
			if (resultCode == RESULT_OK) {
	Uri selectedImage= data.getData();
	try {
String uriPath= getRealPathFromURI(selectedImage);
File myFile= new File(uriPath);
Bitmap picked= decodeFile(myFile);
  _panel.watch[_panel.whichWatch].backSrcRect.right= picked.getWidth();
 _panel.watch[_panel.whichWatch].backSrcRect.bottom= picked.getHeight();
 // Set only once the photo has decoded; a file that doesn't decode leaves the background as it was.
_panel.backPic= picked;
 _panel.watch[_panel.whichWatch].userPic= uriPath;

} catch (Exception e) {
}

			}
		}
	}

	/**
	 * Queries the media provider for the DATA column of the first row and returns that file path,
	 * which decodeFile reads and saveSettings stores.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj= { MediaStore.Images.Media.DATA };
		Cursor cursor= managedQuery(contentUri, proj, null, null, null);
		int column_index= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Two-pass decode: the first pass reads only the dimensions, and the second decodes with a
	 * power-of-two sample size so a large photo isn't loaded at full size. Returns null on an
	 * IOException or when BitmapFactory can't decode the file.
	 */
	private Bitmap decodeFile(File f) {
		try {
// decode image size
BitmapFactory.Options opts= new BitmapFactory.Options();
opts.inJustDecodeBounds= true;
try (FileInputStream in= new FileInputStream(f)) {
BitmapFactory.decodeStream(in, null, opts);
}

// Find the correct scale value. It should be the power of 2.
int width_tmp= opts.outWidth;
int height_tmp= opts.outHeight;
int scale= 1;
// Halves while both halved sides stay at 480 or more. For example, 2000x1500 gives 1000x750 with
// scale 2, and then stops because 375 < 480; a 900x900 photo keeps scale 1.
while (true) {
if (width_tmp / 2 < 480 || height_tmp / 2 < 480)
break;
width_tmp /= 2;
height_tmp /= 2;
scale *= 2;
}

// decode with inSampleSize
BitmapFactory.Options o2= new BitmapFactory.Options();
o2.inSampleSize= scale;
try (FileInputStream in= new FileInputStream(f)) {
return BitmapFactory.decodeStream(in, null, o2);
}
} catch (IOException e) {
}
return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

requestWindowFeature(Window.FEATURE_NO_TITLE);

getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	

setVolumeControlStream(AudioManager.STREAM_MUSIC);

// The Panel constructor already reads the preferences and decodes every bitmap of the current
// watch, so the panel is ready before onResume starts its thread.
_panel = new Panel(this);
rl= new RelativeLayout(this);
rl.addView(_panel);

        // The listener loads a fresh ad each time one is closed, so showInterstitial can find a
        // loaded ad again.
        if (!proVersion) {
 interstitial= new InterstitialAd(this);
interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
AdRequest adRequest= new AdRequest.Builder().build();
interstitial.setAdListener(new AdListener() {
	@Override
	public void onAdClosed() {
		AdRequest adRequest= new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}
});
interstitial.loadAd(adRequest);

        }

setContentView(rl);


	}

	@Override
	protected void onResume() {
super.onResume();
// Starts a new render thread; onPause stops it again after saving.
_panel.resume();
	}

	@Override
	protected void onPause() {
super.onPause();
_panel.pause();

	}
	@Override
	public void onBackPressed() {
		if (showColMap) {
			showColMap= false;
			return;
		} else {
			super.onBackPressed();
		}
	}

/**
 * All drawing goes into frame1 at a fixed 480x800, and touch positions are multiplied by scaleX
 * and scaleY so the whole file works in those frame units.
 */
class Panel extends SurfaceView implements Runnable, SurfaceHolder.Callback {
volatile boolean running= false;
	Bitmap bezPic;
Bitmap numPic;
Calendar c;
Bitmap facePic;
Bitmap hourPic;
Bitmap secPic;
Bitmap minPic;
Bitmap backPic;
	SurfaceHolder holder;
	private Thread _thread;
	private Paint paint= new Paint();
	private Paint paint1= new Paint();

private Rect fromrec= new Rect();

	private Rect torec= new Rect();
	private int iDraw, iTouch;
private long timeTaken;
private long startTime= 0;
private int hiScore= 0;
	private int action= 0;
	private int actionCode= 0;
	private int pointerIndex= 0;
	private int pointerId= 0;
	private int pointerCount= 0;
private int tempX= 0;
private int tempY= 0;
private int millis_per_tick= 30; // 30 millis per tick
	/**
	 * Counts frames in updatePhysics. Setting it to 1 when the selection changes makes that part
	 * flash until it passes 10; starting at 100 means nothing flashes at startup.
	 */
	private int gameTimer= 100;
	private int gameState= 0;
	private int score= 0;
private int jLoop= 0;
private watchObject[] watch= new watchObject[5];
	/**
	 * Part index from 1 to 7 into desc, paintBits and rgb; it starts on 6, the face.
	 */
	private int selected= 6;
	private int flashTimer= 4;
	/**
	 * Upper bounds of each part's drawable numbers. Faces run from 0 to maxFace, hands from 1000
	 * to maxHand, numbers from 2000, bezels from 3000 and backgrounds from 4000, each up to its
	 * max.
	 */
	private int maxFace= 52;
	private int maxHand= 1030;
	private int maxNumber= 2013;
	private int maxBezel= 3008;
	private int maxBack= 4050;
	/**
	 * Step request of +1 or -1 from a tap, applied to the selected part and reset to 0 by the
	 * render thread.
	 */
	private int load= 0;
Rect clockRect= new Rect();
Random rand= new Random();
	private Bitmap controls= BitmapFactory.decodeResource(getResources(), R.drawable.controls);
private Bitmap colorPic= BitmapFactory.decodeResource(getResources(), R.drawable.cols);
	private Bitmap slidePic= BitmapFactory.decodeResource(getResources(), R.drawable.slider);
private Bitmap topMenuPic= BitmapFactory.decodeResource(getResources(), R.drawable.topmenu);

	private int maxConfigurables= 7;
	private String[] desc= new String[maxConfigurables + 1];
private Paint[] paintBits= new Paint[maxConfigurables + 1];
private int whichWatch= 1;
private boolean colorMod= false;
private int oldSelected= 6;
public static final String PREFS_NAME= "watchDesigner";
private Bitmap frame1= Bitmap.createBitmap(480, 800,Bitmap.Config.RGB_565);
float scaleX;
float scaleY;
private Canvas canvas1;

private int iLoop;
int jjLoop;
private int clockX;
private int clockY;

		public Panel(Context context) {
super(context);
fromrec.left= 1;
fromrec.top= 1;
fromrec.right= frame1.getWidth();
fromrec.bottom= frame1.getHeight();
torec.left= 1;
torec.top= 1;
torec.right= getContext().getResources().getDisplayMetrics().widthPixels;
torec.bottom= getContext().getResources().getDisplayMetrics().heightPixels;
// Example: on a 1080-pixel-wide screen, scaleX is 480/1080 ≈ 0.444, so a touch at x=540 maps to
// frame x 240.
scaleX= (float)frame1.getWidth()/getContext().getResources().getDisplayMetrics().widthPixels;
scaleY= (float)frame1.getHeight()/getResources().getDisplayMetrics().heightPixels;

canvas1= new Canvas(frame1);
paint.setStrokeWidth(3);
paint.setTextSize(30);
paint.setColor(Color.RED);

clockRect.top= 140;
clockRect.left= 40;
clockRect.bottom= 540;
clockRect.right= 440;
// Clock centre is (240, 340), the middle of the 400x400 clockRect; every hand is translated to it.
clockX= (clockRect.left + clockRect.right) / 2;
clockY= (clockRect.top + clockRect.bottom) / 2;

desc[0]= "";
desc[1]= "second hand";
desc[2]= "minute hand";
desc[3]= "hour hand";
desc[4]= "numbers";
desc[5]= "graduations";
desc[6]= "face";
desc[7]= "background";
paint.setTextAlign(Paint.Align.CENTER);
// reload the saved watch settings
SharedPreferences settings= getSharedPreferences(PREFS_NAME, 0);
for (iLoop= 0; iLoop < 5; iLoop++) {
	watch[iLoop]= new watchObject();
watch[iLoop].secHand= settings.getInt("sec" + iLoop, rand.nextInt(maxHand - 1000 + 1) + 1000);
watch[iLoop].minHand= settings.getInt("min" + iLoop, rand.nextInt(maxHand - 1000 + 1) + 1000);
watch[iLoop].hourHand= settings.getInt("hour" + iLoop, rand.nextInt(maxHand - 1000 + 1) + 1000);
watch[iLoop].face= settings.getInt("face" + iLoop, rand.nextInt(maxFace));
watch[iLoop].numbers= settings.getInt("num" + iLoop, rand.nextInt(maxNumber - 2000 + 1) + 2000);
watch[iLoop].bezel= settings.getInt("bezel" + iLoop, rand.nextInt(maxBezel - 3000 + 1) + 3000);
watch[iLoop].back= settings.getInt("back" + iLoop, rand.nextInt(maxBack - 4000 + 1) + 4000);
watch[iLoop].userPic= settings.getString("userpic" + iLoop, "");
for (jjLoop= 0; jjLoop < maxConfigurables + 1; jjLoop++) {
watch[iLoop].rgb[0][jjLoop]= settings.getInt("wat" + iLoop + "red" + jjLoop, 240);
watch[iLoop].rgb[1][jjLoop]= settings.getInt("wat" + iLoop + "green" + jjLoop, 240);
watch[iLoop].rgb[2][jjLoop]= settings.getInt("wat" + iLoop + "blue" + jjLoop, 240);

}
}
// Read after all five watches exist; with no saved value, the first watch is shown.
whichWatch= settings.getInt("which", 0);
// The paints must exist before loadWatch, which installs a colour filter on each of them.
for (iLoop= 0; iLoop < maxConfigurables + 1; iLoop++) {
	paintBits[iLoop]= new Paint();
}
loadWatch();

holder= getHolder();

// Only created here; resume replaces it and starts it.
_thread= new Thread(this);
setFocusable(true);

}

		@Override
		public void run() {
// Each pass draws one frame while holding the holder's lock, then waits out the rest of the tick.
// If a frame took 12 ms it waits 18; past 30 ms it doesn't wait. With no valid surface the loop
// keeps polling without drawing.
while (running) {

if (holder.getSurface().isValid()) {
	Canvas c= null;
try {
c= holder.lockCanvas(null);
synchronized (holder) {
	startTime= System.currentTimeMillis();
updatePhysics();
onDraw(c);
timeTaken= System.currentTimeMillis() - startTime;
if (timeTaken < millis_per_tick) {
	synchronized (this) {
wait(millis_per_tick - timeTaken);
	}
}
}
} catch (Exception e) {
	e.printStackTrace();
} finally {
	// do this in a finally so that if an exception is thrown
	// during the above, we don't leave the Surface in an
	// inconsistent state
	if (c != null) {
holder.unlockCanvasAndPost(c);
	}
}
}

}

		}

		public void resume() {
running= true;
// A finished Thread can't be started again, so each resume makes a new one.
_thread= new Thread(this);
_thread.start();

		}

		public void pause() {
saveSettings();
showColMap= false;
running= false;
// Repeats join until the render thread has ended, so no frame is drawn after pause returns.
while (true) {
	try {

_thread.join();
break;
	} catch (InterruptedException e) {
	}
}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
try {
// Each event holds the UI thread for 16 ms before it is handled.
Thread.sleep(16);
} catch (InterruptedException e) {
}

action= event.getAction();
actionCode= action & MotionEvent.ACTION_MASK;
pointerIndex= action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
pointerId= event.getPointerId(pointerIndex);
pointerCount= event.getPointerCount();
tempX= (int)(event.getX(pointerIndex) * scaleX);

tempY= (int)(event.getY(pointerIndex) * scaleY);
switch (actionCode) {
case MotionEvent.ACTION_DOWN:
case MotionEvent.ACTION_MOVE:
case MotionEvent.ACTION_POINTER_DOWN:
// Each pointer is checked on its own, so several sliders can move at once. The stored value is the
// frame x itself; x=360 gives a multiplier of 360/240 = 1.5, and the range 11 to 459 gives about
// 0.05 to 1.9.
if (showColMap) {
// every pointer can drag one of the RGB sliders
for (iTouch= 0; iTouch < pointerCount; iTouch++) {
pointerId= event.getPointerId(iTouch);
tempX= (int)(event.getX(iTouch) * scaleX);

tempY= (int)(event.getY(iTouch) * scaleY);
// Three stacked slider rows, red, green and blue from the top, each accepting x strictly between
// 10 and 460.
if (tempY > 550 && tempY < 625) {
if (tempX < 460 && tempX > 10) {
watch[whichWatch].rgb[0][selected]= tempX;
colorMod= true;
}
}
if (tempY > 630 && tempY < 714) {
if (tempX < 460 && tempX > 10) {
watch[whichWatch].rgb[1][selected]= tempX;
colorMod= true;
}
}
if (tempY > 720) {
if (tempX < 460 && tempX > 10) {
watch[whichWatch].rgb[2][selected]= tempX;
colorMod= true;
}
}
}
}
break;
case MotionEvent.ACTION_UP:
case MotionEvent.ACTION_POINTER_UP:

	// Top strip of five 96-pixel tabs. For example, x=300 gives watch 3, which is drawn with the
	// label "4". Switching closes the colour panel and reloads every bitmap and filter.
	if (tempY < 150) {
if (tempX > 0 && tempX < 480) {
whichWatch= tempX / 96;
}
showColMap= false;
loadWatch();
	}
	if (!showColMap) {

			// Middle control row: the right and left ends request the next or previous picture and
			// reset the part's colour to neutral; the centre cycles the selected part.
			if (tempY > 600 && tempY < 700) {
if (tempX > 350) {
load= +1;
resetColor();
}
if (tempX < 130) {
load= -1;
resetColor();
}
// Cycles through 1 to 7, so part 0 is never selected by tapping; gameTimer=1 restarts the flash
// for the new part.
if (tempX > 140 && tempX < 340) {
	if (selected < maxConfigurables) {
selected++;
	} else {// wrap around
selected= 1;
	}
	gameTimer= 1;
}
			}
			// Bottom row of five 96-pixel buttons: random design, colour panel, gallery photo, set
			// wallpaper, store page.
			if (tempY > 700) {

				if (tempX < 96) {
loadRand();

				}
				if (tempX > 96 && tempX < 192) {
showColMap= true;
				}

				if (tempX > 192 && tempX < 288) {
					Intent i= new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					// Qualified: View has a hidden startActivityForResult that would take the result itself.
					watchDesigner.this.startActivityForResult(i, SELECT_IMAGE);

				}
				if (tempX > 288 && tempX < 384) {
// Saves first and sets MyApp.reload. If the active live wallpaper already belongs to this package,
// only a toast is shown; otherwise the system live wallpaper chooser opens.
saveSettings();
MyApp.reload= true;
WallpaperManager myWallpaperManager= (WallpaperManager)getSystemService(WALLPAPER_SERVICE);
WallpaperInfo wInfo= myWallpaperManager.getWallpaperInfo();
	boolean launchSelector= true;
	if (wInfo != null) {
	if(wInfo.getPackageName().equals(getApplicationContext().getPackageName())) {
		/* Live Wallpaper update */
		Toast.makeText(getApplicationContext(), "Live Wallpaper updated", Toast.LENGTH_LONG).show();
			launchSelector= false;
	}
	}

	// not our live wallpaper yet, so open the live wallpaper selector
	if(launchSelector) {
			startActivity(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"));
	} 
				}

				if (tempX > 384) {
// If starting the store activity throws, the noNetwork dialog is shown instead.
try {
if (amazonVersion) {
Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.pritera.alienSwarm&showAll=1"));
startActivity(intent);
} else {

Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example-developer"));
startActivity(intent);
}
} catch (Exception e) {
noNetwork();
}
				}
			}
	}
	// Tap target on the colour panel that closes it.
	if (showColMap) {
		if (tempX < 120) {
if (tempY > 450 && tempY < 545) {
	showColMap= false;
}
	}
	}

	break;
default:
	break;
}

// Consuming every event keeps the later MOVE and UP events of the gesture coming to this view.
return true;
}

		@Override
		public void onDraw(Canvas canvas) {

// background
if ((selected == 7 && gameTimer % 3 != 1) || !(selected == 7) || gameTimer > 10) {
 canvas1.drawBitmap(backPic, watch[whichWatch].backSrcRect, watch[whichWatch].backDesRect, paintBits[7]);
} else {
 canvas1.drawColor(Color.BLACK);
}
// face
if ((selected == 6 && gameTimer % 3 != 1) || !(selected == 6) || gameTimer > 10) {
canvas1.drawBitmap(facePic, watch[whichWatch].faceSrcRect, watch[whichWatch].faceDesRect, paintBits[6]);
}
if ((selected == 5 && gameTimer % 3 != 1) || !(selected == 5) || gameTimer > 10) {
canvas1.drawBitmap(bezPic, watch[whichWatch].bezelSrcRect, watch[whichWatch].bezelDesRect, paintBits[5]);
}
if ((selected == 4 && gameTimer % 3 != 1) || !(selected == 4) || gameTimer > 10) {
canvas1.drawBitmap(numPic, watch[whichWatch].numbersSrcRect, watch[whichWatch].numbersDesRect, paintBits[4]);
}
if ((selected == 2 && gameTimer % 3 != 1) || !(selected == 2) || gameTimer > 10) {
canvas1.drawBitmap(minPic, watch[whichWatch].minMatrix, paintBits[2]);
}
if ((selected == 3 && gameTimer % 3 != 1) || !(selected == 3) || gameTimer > 10) {
canvas1.drawBitmap(hourPic, watch[whichWatch].hourMatrix, paintBits[3]);
}


// The second hand flashes on a slower clock: gameTimer/4 % 3 == 1 hides it from 4 to 7.
if ((selected == 1 && gameTimer / flashTimer % 3 != 1) || !(selected == 1) || gameTimer > 10) {
 canvas1.drawBitmap(secPic, watch[whichWatch].secMatrix, paintBits[1]);
}
// Layers are drawn back to front: background, face, graduations, numbers, minute, hour, second,
// then the menu.
canvas1.drawBitmap(topMenuPic, 0, -15, paint);

paint.setTextSize(50);
for (iDraw= 0; iDraw < 5; iDraw++) {
	if (whichWatch == iDraw) {
paint.setColor(Color.WHITE);
	} else {
paint.setColor(Color.BLACK);

	}
 	// Labels 1 to 5, centred in the 96-pixel tabs, with the current watch in white.
 	canvas1.drawText("" + (iDraw + 1), 48 + (iDraw * 96), 90, paint);
}
paint.setColor(Color.GREEN);
paint.setTextSize(30);
canvas1.drawText("Watch/Clock Designer", 240, 33, paint);
// control buttons on bottom
canvas1.drawBitmap(controls, 0, 600, paint);
if (selected > 0) {
	paint.setColor(Color.GREEN);
	paint.setTextSize(30);
canvas1.drawText("Select", 240, 640, paint);
canvas1.drawText(desc[selected], 240, 680, paint);

}
if (showColMap) {
canvas1.drawBitmap(colorPic, 0, 454, paint);
// draw pointer for RGB
canvas1.drawBitmap(slidePic, watch[whichWatch].rgb[0][selected], 549, paint);
canvas1.drawBitmap(slidePic, watch[whichWatch].rgb[1][selected], 639, paint);
canvas1.drawBitmap(slidePic, watch[whichWatch].rgb[2][selected], 729, paint);
}
// Scales the finished 480x800 frame onto the surface.
canvas.drawBitmap(frame1, fromrec, torec, null);

		}

		/**
		 * Writes all five designs plus the current index, using the same keys the constructor
		 * reads; commit writes synchronously.
		 */
		public void saveSettings() {
try {
SharedPreferences settings= getSharedPreferences(PREFS_NAME, 0);
SharedPreferences.Editor editor= settings.edit();
for (iLoop= 0; iLoop < 5; iLoop++) {
 editor.putInt("sec" + iLoop, watch[iLoop].secHand);
 editor.putInt("min" + iLoop, watch[iLoop].minHand);
 editor.putInt("hour" + iLoop, watch[iLoop].hourHand);
 editor.putInt("face" + iLoop, watch[iLoop].face);
 editor.putInt("num" + iLoop, watch[iLoop].numbers);
 editor.putInt("bezel" + iLoop, watch[iLoop].bezel);
 editor.putInt("back" + iLoop, watch[iLoop].back);
 editor.putString("userpic" + iLoop, watch[iLoop].userPic);
for (jjLoop= 0; jjLoop < maxConfigurables + 1; jjLoop++) {
editor.putInt("wat" + iLoop + "red" + jjLoop, watch[iLoop].rgb[0][jjLoop]);
editor.putInt("wat" + iLoop + "green" + jjLoop, watch[iLoop].rgb[1][jjLoop]);
editor.putInt("wat" + iLoop + "blue" + jjLoop, watch[iLoop].rgb[2][jjLoop]);
}
}
editor.putInt("which", whichWatch);
editor.commit();
} catch (Exception e) {
}
		}

		public void loadBack() {
// An empty userPic means the bundled picture numbered by back.
if ("".equals(watch[whichWatch].userPic)) {
 backPic= BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pic" + watch[whichWatch].back, null, getContext().getPackageName()));

} else {
File myFile= new File(watch[whichWatch].userPic);
			backPic= decodeFile(myFile);

}
// If the photo can't be decoded, the path is cleared and the bundled picture is used, so a removed
// file doesn't keep failing.
if (backPic == null) {
	watch[whichWatch].userPic= "";
backPic= BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pic" +watch[whichWatch].back, null, getContext().getPackageName()));

}
watch[whichWatch].backSrcRect.top= 1;
watch[whichWatch].backSrcRect.left= 1;
watch[whichWatch].backSrcRect.right= backPic.getWidth();
watch[whichWatch].backSrcRect.bottom= backPic.getHeight();
// The background always fills the whole 480x800 frame.
watch[whichWatch].backDesRect.top= 0;
watch[whichWatch].backDesRect.bottom= 800;
watch[whichWatch].backDesRect.left= 0;
watch[whichWatch].backDesRect.right= 480;
		}

		public void loadNumbers() {
numPic= BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pic" + watch[whichWatch].numbers, null, getContext().getPackageName()));
watch[whichWatch].numbersSrcRect.top= 1;
watch[whichWatch].numbersSrcRect.left= 1;
watch[whichWatch].numbersSrcRect.right= numPic.getWidth();
watch[whichWatch].numbersSrcRect.bottom= numPic.getHeight();
// This assigns the shared clockRect object rather than a copy, so the numbers, face and bezel all
// draw into the same rectangle.
watch[whichWatch].numbersDesRect= clockRect;
		}

/**
 * Posts to the UI thread and shows the ad only when one has finished loading.
 */
private void showInterstitial() {
runOnUiThread(new Runnable() {
	@Override
	public void run() {
if (interstitial.isLoaded()) {
 interstitial.show();
}
	}
});
}

public void movesec() {

c= Calendar.getInstance(); // get date
// Six degrees per second; 15 s gives 90°.
watch[whichWatch].secRot= c.get(Calendar.SECOND) * 6;
watch[whichWatch].secMatrix.reset();
watch[whichWatch].secMatrix.postScale(watch[whichWatch].secWid, watch[whichWatch].secHeight);
// The hand is scaled, rotated about the centre of the scaled image, then moved so that centre
// lands on the clock centre. Example: a 40x300 picture at 0.4 by 0.7 becomes 16x210, pivots at (8,
// 105) and is translated by (232, 235).
watch[whichWatch].secMatrix.postRotate(watch[whichWatch].secRot, watch[whichWatch].secWid * secPic.getWidth() / 2, watch[whichWatch].secHeight * secPic.getHeight() / 2);
watch[whichWatch].secMatrix.postTranslate(clockX - ((secPic.getWidth() / 2) * watch[whichWatch].secWid), clockY - (secPic.getHeight() / 2) * watch[whichWatch].secHeight);

		}

public void movemin() {

c= Calendar.getInstance(); // get date
watch[whichWatch].minRot= c.get(Calendar.MINUTE) * 6;
watch[whichWatch].minMatrix.reset();
watch[whichWatch].minMatrix.postScale(watch[whichWatch].minWid, watch[whichWatch].minHeight);
watch[whichWatch].minMatrix.postRotate(watch[whichWatch].minRot, watch[whichWatch].minWid * minPic.getWidth() / 2, watch[whichWatch].minHeight * minPic.getHeight() / 2);
watch[whichWatch].minMatrix.postTranslate(clockX - ((minPic.getWidth() / 2) * watch[whichWatch].minWid), clockY - (minPic.getHeight() / 2) * watch[whichWatch].minHeight);

		}

		public void moveHour() {
c= Calendar.getInstance(); // get date
// HOUR is 0 to 11. The hour hand moves 30° per hour plus about half a degree per minute: 3:30
// gives 90 + 15 = 105, and 3:59 gives 90 + 30 = 120.
watch[whichWatch].hourRot= (c.get(Calendar.HOUR) * 30) + ((c.get(Calendar.MINUTE) + 1) / 2);
watch[whichWatch].hourMatrix.reset();
watch[whichWatch].hourMatrix.postScale(watch[whichWatch].hourWid, watch[whichWatch].hourHeight);
watch[whichWatch].hourMatrix.postRotate(watch[whichWatch].hourRot, watch[whichWatch].hourWid * hourPic.getWidth() / 2, watch[whichWatch].hourHeight * hourPic.getHeight() / 2);
watch[whichWatch].hourMatrix.postTranslate(clockX - ((hourPic.getWidth() / 2) * watch[whichWatch].hourWid), clockY - (hourPic.getHeight() / 2) * watch[whichWatch].hourHeight);

		}

/**
 * Decodes every part of the current watch, then rebuilds all eight colour filters from its rgb
 * values.
 */
public void loadWatch() {
System.gc();
loadFace();
loadHour();
loadmin();
loadsec();
System.gc();
loadNumbers();
loadBezel();
loadBack();
for (jjLoop= 0; jjLoop < maxConfigurables + 1; jjLoop++) {
		// Each channel is multiplied by value/240 with no offset, and alpha is unchanged; 240
		// gives 1.0.
		float redF= watch[whichWatch].rgb[0][jjLoop] / 240.0f;
			float grnF= watch[whichWatch].rgb[1][jjLoop] / 240.0f;
		float bluF= watch[whichWatch].rgb[2][jjLoop] / 240.0f;
float[] array= {
redF, 0, 0, 0, 0, // Red
0, grnF, 0, 0, 0, // Green
0, 0, bluF, 0, 0, // Blue
0, 0, 0, 1, 0 // Alpha
		};
paintBits[jjLoop].setColorFilter(new ColorMatrixColorFilter(array));

}

		}

		/**
		 * Positions the hand right after decoding so its matrix matches the new picture's size.
		 */
		public void loadsec() {
secPic= BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pic" + watch[whichWatch].secHand, null, getContext().getPackageName()));
movesec();
		}

		public void loadmin() {

minPic= BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pic" + watch[whichWatch].minHand, null, getContext().getPackageName()));
movemin();
		}

		public void loadHour() {

hourPic= BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pic" + watch[whichWatch].hourHand, null, getContext().getPackageName()));
moveHour();
		}

		public void loadBezel() {
bezPic= BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pic" + watch[whichWatch].bezel, null, getContext().getPackageName()));
watch[whichWatch].bezelSrcRect.top= 1;
watch[whichWatch].bezelSrcRect.left= 1;
watch[whichWatch].bezelSrcRect.right= bezPic.getWidth();
watch[whichWatch].bezelSrcRect.bottom= bezPic.getHeight();
watch[whichWatch].bezelDesRect= clockRect;
		}

		public void loadFace() {
facePic= BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pic" + watch[whichWatch].face, null, getContext().getPackageName()));
watch[whichWatch].faceSrcRect.top= 1;
watch[whichWatch].faceSrcRect.left= 1;
watch[whichWatch].faceSrcRect.right= facePic.getWidth();
watch[whichWatch].faceSrcRect.bottom= facePic.getHeight();
watch[whichWatch].faceDesRect= clockRect;

		}

		/**
		 * Back to a multiplier of 1.0. colorMod makes updatePhysics install a filter for this part
		 * again on the next frame.
		 */
		public void resetColor() {
watch[whichWatch].rgb[0][selected]= 240;
watch[whichWatch].rgb[1][selected]= 240;
watch[whichWatch].rgb[2][selected]= 240;
// Neutral colours draw untinted; updatePhysics rebuilds only the selected part's filter.
paintBits[selected].setColorFilter(null);
colorMod= true;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
	
		}

/**
 * Runs on the render thread before each draw. It repositions the hands from the clock, rebuilds
 * only the selected part's filter when a colour changed, and applies any pending step.
 */
public void updatePhysics() {
gameTimer++;

movesec();
movemin();
moveHour();

if (colorMod) {
float redF= watch[whichWatch].rgb[0][selected] / 240.0f;
float grnF= watch[whichWatch].rgb[1][selected] / 240.0f;
float bluF= watch[whichWatch].rgb[2][selected] / 240.0f;
float[] array= {
redF, 0, 0, 0, 0, // Red
0, grnF, 0, 0, 0, // Green
0, 0, bluF, 0, 0, // Blue
0, 0, 0, 1, 0 // Alpha
};

paintBits[selected].setColorFilter(new ColorMatrixColorFilter(array));
colorMod= false;
}
if (load != 0) {
	switch (selected) {
case 1:
// Steps wrap around in both directions: 1030 + 1 goes above maxHand and becomes 1000, and 1000 - 1
// becomes 999 and wraps to 1030.
watch[whichWatch].secHand= watch[whichWatch].secHand + load;
if (watch[whichWatch].secHand > maxHand) {
	watch[whichWatch].secHand= 1000;
}
if (watch[whichWatch].secHand < 1000) {
	watch[whichWatch].secHand= maxHand;
}
loadsec();
break;
case 2:
watch[whichWatch].minHand= watch[whichWatch].minHand + load;
if (watch[whichWatch].minHand > maxHand) {
	watch[whichWatch].minHand= 1000;
}
if (watch[whichWatch].minHand < 1000) {
	watch[whichWatch].minHand= maxHand;
}
loadmin();
break;
case 3:
watch[whichWatch].hourHand= watch[whichWatch].hourHand + load;
if (watch[whichWatch].hourHand > maxHand) {
	watch[whichWatch].hourHand= 1000;
}
if (watch[whichWatch].hourHand < 1000) {
	watch[whichWatch].hourHand= maxHand;
}
loadHour();

break;
case 4:
watch[whichWatch].numbers= watch[whichWatch].numbers + load;
if (watch[whichWatch].numbers > maxNumber) {
	watch[whichWatch].numbers= 2000;
}
if (watch[whichWatch].numbers < 2000) {
	watch[whichWatch].numbers= maxNumber;
}
loadNumbers();
break;
case 5:
watch[whichWatch].bezel= watch[whichWatch].bezel + load;
if (watch[whichWatch].bezel > maxBezel) {
	watch[whichWatch].bezel= 3000;
}
if (watch[whichWatch].bezel < 3000) {
	watch[whichWatch].bezel= maxBezel;
}
loadBezel();

break;
case 6:
watch[whichWatch].face= watch[whichWatch].face + load;
if (watch[whichWatch].face > maxFace) {
	watch[whichWatch].face= 0;
}
if (watch[whichWatch].face < 0) {
	watch[whichWatch].face= maxFace;
}
loadFace();
break;
case 7:

watch[whichWatch].back= watch[whichWatch].back + load;
if (watch[whichWatch].back > maxBack) {
	watch[whichWatch].back= 4000;
}
if (watch[whichWatch].back < 4000) {
	watch[whichWatch].back= maxBack;
}
// Stepping the background drops any user photo in favour of the bundled picture.
watch[whichWatch].userPic= "";
loadBack();
break;

	}
	// Cleared so each tap steps only once.
	load= 0;
}
		}

		/**
		 * resetColor works on selected, so it is moved through parts 0 to 6 and then restored. The
		 * face, hands and numbers get random pictures and the bezel is set to 3001. The background
		 * is randomised only when no photo is in use.
		 */
		public void loadRand() {
System.gc();
oldSelected= selected;
for (iTouch= 0; iTouch < maxConfigurables; iTouch++) {
selected= iTouch;
resetColor();
}
selected= oldSelected;
watch[whichWatch].face= rand.nextInt(maxFace);
loadFace();
watch[whichWatch].hourHand= rand.nextInt(maxHand - 1000 + 1) + 1000;
loadHour();
watch[whichWatch].minHand= rand.nextInt(maxHand - 1000 + 1) + 1000;
loadmin();
watch[whichWatch].secHand= rand.nextInt(maxHand - 1000 + 1) + 1000;
loadsec();
watch[whichWatch].numbers= rand.nextInt(maxNumber - 2000 + 1) + 2000;
loadNumbers();
watch[whichWatch].bezel= 3001;
loadBezel();

if ("".equals(watch[whichWatch].userPic)) {
 watch[whichWatch].back= rand.nextInt(maxBack - 4000 + 1) + 4000;
 loadBack();
}
		}

}

/**
 * Shows a dialog with a single OK button that only closes it.
 */
public void noNetwork() {

	new AlertDialog.Builder(watchDesigner.this).setTitle("No Network").setMessage("Sorry cannot compete action, no internet access at this time.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
}

}).show();
}
}
