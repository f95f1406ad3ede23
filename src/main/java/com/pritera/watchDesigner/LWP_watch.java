/*
 * Runs an Android live wallpaper that draws an analog watch built from per-slot settings in shared
 * preferences. onCreate sets up an offscreen 480x800 frame and the clock area, then loadWatch
 * reads all five watch slots, decodes bitmaps for the selected slot only and builds one colour
 * filter per layer. WatchEngine redraws every 100 ms while visible: updatePhysics reloads settings
 * when MyApp.reload is set and recomputes the three hand matrices from the current time, and
 * onDraw layers the bitmaps onto the offscreen frame before scaling it onto the surface. All watch
 * state lives in fields of the service that are shared with the engine.
 */
package com.pritera.watchDesigner;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

public class LWP_watch extends WallpaperService{
	public static final String PREFS_NAME = "watchDesigner";
	
    @Override
	public void onCreate() {
    	
    	// Builds one Paint per configurable layer (indices 0 to maxConfigurables) so loadWatch can
    	// attach a colour filter to each.
    	for (iLoop=0; iLoop<maxConfigurables+1; iLoop++){
	    	paintBits[iLoop]=new Paint();
	    }
    	
    	frame1=Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565);
    	
    	// The source rectangle starts at pixel 1 and covers the frame; torec gets its right and
    	// bottom from the surface size in onSurfaceChanged.
    	fromrec.left=1;	fromrec.top=1; fromrec.right=frame1.getWidth(); fromrec.bottom=frame1.getHeight();
    	torec.left=1; torec.top=1;
    	
    	canvas1= new Canvas(frame1);
    	
    	clockRect.top=140; clockRect.left=40; clockRect.bottom=540; clockRect.right=440;
    	// With the rectangle above, the hands pivot around (240, 340) in frame coordinates.
    	clockX=(clockRect.left+clockRect.right)/2; clockY=(clockRect.top+clockRect.bottom)/2;

    	// Must run after clockRect and clockX/clockY are set, because the load methods copy
    	// clockRect and position the hands around the centre.
    	loadWatch();
		super.onCreate();
	}
	
    public void loadWatch(){
    	System.gc();
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    	// Reads all five slots, keyed by slot index (for example "sec2" or "wat2red5"); a missing
    	// key falls back to a default resource number or to 240 for colour channels.
    	for (iLoop=0; iLoop<5; iLoop++){
			watch[iLoop]=new watchObject();
			watch[iLoop].secHand=prefs.getInt("sec"+iLoop, 1000);
			watch[iLoop].minHand=prefs.getInt("min"+iLoop, 1000);
			watch[iLoop].hourHand=prefs.getInt("hour"+iLoop, 1000);
			watch[iLoop].face=prefs.getInt("face"+iLoop, 0);
			watch[iLoop].numbers=prefs.getInt("num"+iLoop, 2000);
			watch[iLoop].bezel=prefs.getInt("bezel"+iLoop, 3000);
			
			watch[iLoop].back=prefs.getInt("back"+iLoop, 4000);
			watch[iLoop].userPic=prefs.getString("userpic"+iLoop, "");
			
			for(int i3=0; i3<maxConfigurables+1; i3++ ){
				watch[iLoop].rgb[0][i3]=prefs.getInt("wat"+iLoop+"red"+i3,240);
				watch[iLoop].rgb[1][i3]=prefs.getInt("wat"+iLoop+"green"+i3,240);
				watch[iLoop].rgb[2][i3]=prefs.getInt("wat"+iLoop+"blue"+i3,240);
			}
    	}
    	// whichWatch has to be read before the load calls below, since each of them indexes
    	// watch[whichWatch].
    	whichWatch = prefs.getInt("which", 0);

    	loadFace();
    	
    	loadHour();
    	loadmin();
    	loadsec();
    	loadNumbers();
    	loadBezel();
    	loadBack();
    	
    	// Each layer's filter multiplies red, green and blue by the stored value over 240, leaving
    	// alpha as is: 240 keeps a channel unchanged and 120 halves it.
    	for(iLoop=0; iLoop<maxConfigurables+1; iLoop++) {
		    float[] colorTransform = {
                 		watch[whichWatch].rgb[0][iLoop]/240f, 0, 0, 0, 0,
                 		0, watch[whichWatch].rgb[1][iLoop]/240f, 0, 0, 0,
                 		0, 0, watch[whichWatch].rgb[2][iLoop]/240f, 0, 0,
                 		0, 0, 0, 1f, 0};

	        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
	        paintBits[iLoop].setColorFilter(colorFilter);
    	}
    }
    
    public void movesec(){
    	c = Calendar.getInstance();	 
    	// Six degrees per second, so 15 seconds gives 90 degrees.
    	watch[whichWatch].secRot=c.get(Calendar.SECOND)*6;
    	
    	// The matrix scales the bitmap by the hand's size factors, rotates it about the centre of
    	// the scaled bitmap, then translates so that centre lands on (clockX, clockY); the order
    	// matters because each post call applies after the previous one.
    	watch[whichWatch].secMatrix.reset();
    	watch[whichWatch].secMatrix.postScale(watch[whichWatch].secWid, watch[whichWatch].secHeight);
    	watch[whichWatch].secMatrix.postRotate(watch[whichWatch].secRot,watch[whichWatch].secWid*secPic.getWidth()/2,watch[whichWatch].secHeight*secPic.getHeight()/2);
    	watch[whichWatch].secMatrix.postTranslate(clockX-(secPic.getWidth()/2)*watch[whichWatch].secWid, clockY-(secPic.getHeight()/2)*watch[whichWatch].secHeight);
    }
    public void movemin(){
    	c = Calendar.getInstance();    	
    	watch[whichWatch].minRot=c.get(Calendar.MINUTE)*6;
    	
    	watch[whichWatch].minMatrix.reset();
    	watch[whichWatch].minMatrix.postScale(watch[whichWatch].minWid, watch[whichWatch].minHeight);
    	watch[whichWatch].minMatrix.postRotate(watch[whichWatch].minRot,watch[whichWatch].minWid*minPic.getWidth()/2,watch[whichWatch].minHeight*minPic.getHeight()/2);
    	watch[whichWatch].minMatrix.postTranslate(clockX-(minPic.getWidth()/2)*watch[whichWatch].minWid, clockY-(minPic.getHeight()/2)*watch[whichWatch].minHeight);
    }
    public void moveHour(){
    	c = Calendar.getInstance(); 
    	// Thirty degrees per hour plus half a degree per minute, rounded by integer division: at
    	// 3:45 this is 90 + (46/2) = 113 degrees.
    	watch[whichWatch].hourRot=c.get(Calendar.HOUR)*30+((c.get(Calendar.MINUTE)+1)/2);
    	

    	watch[whichWatch].hourMatrix.reset();
    	watch[whichWatch].hourMatrix.postScale(watch[whichWatch].hourWid, watch[whichWatch].hourHeight);
    	watch[whichWatch].hourMatrix.postRotate(watch[whichWatch].hourRot,watch[whichWatch].hourWid*hourPic.getWidth()/2,watch[whichWatch].hourHeight*hourPic.getHeight()/2);
    	watch[whichWatch].hourMatrix.postTranslate(clockX-(hourPic.getWidth()/2)*watch[whichWatch].hourWid, clockY-(hourPic.getHeight()/2)*watch[whichWatch].hourHeight);
    }
    public void loadsec(){
    	// Resolves a drawable named "pic" followed by the slot's stored number; the bitmap must be
    	// decoded before movesec, which reads its width and height.
    	secPic=BitmapFactory.decodeResource(getResources(), getResources().	
				getIdentifier("drawable/pic"+watch[whichWatch].secHand, null, getPackageName()));
    	movesec();	
    }
    public void loadmin(){
    	minPic=BitmapFactory.decodeResource(getResources(), getResources().	
			getIdentifier("drawable/pic"+watch[whichWatch].minHand, null, getPackageName()));
    	movemin();	
		
    }
    public void loadHour(){
    	hourPic=BitmapFactory.decodeResource(getResources(), getResources().
    		getIdentifier("drawable/pic"+watch[whichWatch].hourHand, null, getPackageName()));	
    	moveHour(); 
		
    }
    public void loadBezel(){
    	bezPic=BitmapFactory.decodeResource(getResources(), getResources().
        		getIdentifier("drawable/pic"+watch[whichWatch].bezel, null, getPackageName()));
    	watch[whichWatch].bezelSrcRect.top=1; watch[whichWatch].bezelSrcRect.left=1;
    	watch[whichWatch].bezelSrcRect.right=bezPic.getWidth(); watch[whichWatch].bezelSrcRect.bottom=bezPic.getHeight();
    	
    	// Assigns the shared clockRect object itself, so face, numbers and bezel all draw into the
    	// same rectangle and follow any change to it.
    	watch[whichWatch].bezelDesRect=clockRect;

    }
    public void loadFace(){
    	facePic=BitmapFactory.decodeResource(getResources(), getResources().
        		getIdentifier("drawable/pic"+watch[whichWatch].face, null, getPackageName()));
    	watch[whichWatch].faceSrcRect.top=1; watch[whichWatch].faceSrcRect.left=1;
    	watch[whichWatch].faceSrcRect.right=facePic.getWidth(); watch[whichWatch].faceSrcRect.bottom=facePic.getHeight();
    	
    	watch[whichWatch].faceDesRect=clockRect;
    	
    }
    public void loadNumbers(){
    	numPic=BitmapFactory.decodeResource(getResources(), getResources().
        		getIdentifier("drawable/pic"+watch[whichWatch].numbers, null, getPackageName()));
    	watch[whichWatch].numbersSrcRect.top=1; watch[whichWatch].numbersSrcRect.left=1;
    	watch[whichWatch].numbersSrcRect.right=numPic.getWidth(); watch[whichWatch].numbersSrcRect.bottom=numPic.getHeight();
    	
    	watch[whichWatch].numbersDesRect=clockRect;
    } 
    
    public void loadBack(){
    	// An empty userPic string selects the bundled background resource; otherwise the path is
    	// decoded from storage.
    	if ("".equals(watch[whichWatch].userPic)){
    		backPic=BitmapFactory.decodeResource(getResources(), getResources().
	        		getIdentifier("drawable/pic"+watch[whichWatch].back, null, getPackageName()));
    	}
    	else{
    		backPic=decodeFile(new File(watch[whichWatch].userPic));
    	}
    	
    	// If the user file could not be decoded, the path is cleared in memory and the bundled
    	// background is used instead.
    	if (backPic==null){
    		watch[whichWatch].userPic="";
    		backPic=BitmapFactory.decodeResource(getResources(), getResources().
	        		getIdentifier("drawable/pic"+watch[whichWatch].back, null, getPackageName()));
    	}
    	

    	watch[whichWatch].backSrcRect.top=1; watch[whichWatch].backSrcRect.left=1;
    	watch[whichWatch].backSrcRect.right=backPic.getWidth(); watch[whichWatch].backSrcRect.bottom=backPic.getHeight();
    	
    	// The background destination covers the whole 480x800 offscreen frame rather than the
    	// clock area.
    	watch[whichWatch].backDesRect.top=0; watch[whichWatch].backDesRect.bottom=800;
    	watch[whichWatch].backDesRect.left=0; watch[whichWatch].backDesRect.right=480;
    }
    
    
    
    /**
     * Returns a downsampled bitmap of the file, or null when opening or reading it throws an
     * IOException.
     */
    private Bitmap decodeFile(File f){

        try {

        		final int REQUIRED_SIZE = 480;
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first pass reads only the image dimensions, without allocating pixels.
                o.inJustDecodeBounds = true;
                try (FileInputStream in = new FileInputStream(f)) {
                    BitmapFactory.decodeStream(in,null,o);
                }

                // Halve the sample size while both sides stay at least REQUIRED_SIZE
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;
                while(true){
                    // For a 2000x1500 image: 1000 and 750 are both at least 480, so scale becomes
                    // 2; next 500 passes but 375 is below 480, so the loop stops and the image
                    // decodes at about 1000x750.
                    if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE) break;
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                // The stream is reopened because the bounds pass already consumed the first one.
                try (FileInputStream in = new FileInputStream(f)) {
                    return BitmapFactory.decodeStream(in, null, o2);
                }

        } catch (IOException e) {}
        return null;
    }
    
    
    
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public Engine onCreateEngine() {
		return new WatchEngine();
	}
    
    class WatchEngine extends Engine {
    	
        /**
         * Posted to mHandler so each redraw runs on the handler's thread and can be cancelled by
         * removeCallbacks.
         */
        private final Runnable mDrawWatch = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        private boolean mVisible;

        WatchEngine() {
        	
            
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops any pending redraw so the runnable does not fire after the engine is gone.
            mHandler.removeCallbacks(mDrawWatch);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                // Drawing immediately also restarts the 100 ms redraw chain, since drawFrame
                // reschedules itself while mVisible is true.
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawWatch);
            }
        }
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);
            torec.right=width;
            torec.bottom=height;
            // scaleX and scaleY hold the ratio of the 480x800 frame to the surface size.
            scaleX=frame1.getWidth()/(float)width; scaleY=frame1.getHeight()/(float)height;
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing mVisible stops drawFrame from posting another redraw.
            mVisible = false;
            mHandler.removeCallbacks(mDrawWatch);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, 
                float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            drawFrame();
        }

        /*
         * Draw one frame and schedule the next one while visible.
         */
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
                // lockCanvas can return null when no surface is available, in which case nothing
                // is updated or drawn this round.
                c = holder.lockCanvas();
                if (c != null) {
                	
                    updatePhysics();
                    onDraw(c);
                }
            } finally {
                if (c != null) {
                	try{
                		// Exceptions from posting the canvas are caught so that the redraw is
                		// still rescheduled below.
                		holder.unlockCanvasAndPost(c);
                	}
                    catch (Exception e1){}
                }
            }

            // Reschedule the next redraw
            mHandler.removeCallbacks(mDrawWatch);
            // Removing first keeps at most one pending redraw, even when drawFrame is triggered by
            // offset or visibility changes as well as by the timer.
            if (mVisible) {
                mHandler.postDelayed(mDrawWatch, 100);
            }
        }

        /*
         * Compose the watch into the offscreen frame, then scale it onto the surface.
         */
        
        public void onDraw(Canvas canvas){
        	try{
        		
        		// Layers go back to front: background, face, bezel, numbers, then the minute, hour
        		// and second hands, so the second hand is on top; each uses the paint index that
        		// loadWatch filtered with that layer's colours.
        		canvas1.drawBitmap(backPic,watch[whichWatch].backSrcRect,watch[whichWatch].backDesRect, paintBits[7]);
            	canvas1.drawBitmap(facePic,watch[whichWatch].faceSrcRect,watch[whichWatch].faceDesRect, paintBits[6]);
                canvas1.drawBitmap(bezPic,watch[whichWatch].bezelSrcRect,watch[whichWatch].bezelDesRect,paintBits[5]);
                canvas1.drawBitmap(numPic,watch[whichWatch].numbersSrcRect,watch[whichWatch].numbersDesRect,paintBits[4]);
                
                canvas1.drawBitmap(minPic,watch[whichWatch].minMatrix,paintBits[2]);
        		canvas1.drawBitmap(hourPic,watch[whichWatch].hourMatrix,paintBits[3]);
                
        		canvas1.drawBitmap(secPic,watch[whichWatch].secMatrix,paintBits[1]);
        		
        		
        		// Scales the composed offscreen frame onto the whole surface through fromrec and
        		// torec, with no paint.
        		canvas.drawBitmap(frame1, fromrec, torec,null);
        		
        		
        	}
        	catch (Exception e){
        		
        	}
        }
        
        public void updatePhysics(){
        	// The flag is cleared before reloading so a single request triggers one reload.
        	if(MyApp.reload){
        		MyApp.reload=false;
	        	loadWatch();
	        }


        	// Hand matrices are recomputed every frame from the current time.
        	movesec();
        	movemin();
        	moveHour();
        	
        }
    }
    
    

    /**
     * Created with the service, so redraw runnables run on the looper of the thread that
     * constructs the service.
     */
    private final Handler mHandler = new Handler();
    private Paint paint = new Paint();
    Bitmap facePic, hourPic, minPic, secPic, numPic, bezPic, backPic;
    private int iLoop, clockX, clockY;
    private Canvas canvas1;
    private Bitmap frame1;
    private Rect fromrec = new Rect(), torec = new Rect();
    
    
    Random rand = new Random(); 
    float scaleX=1, scaleY=1;

    /**
     * whichWatch starts at 1 but loadWatch replaces it with the stored "which" value, which
     * defaults to 0.
     */
    private int  whichWatch=1, maxConfigurables=7;
    private Paint paintBits[] = new Paint[maxConfigurables+1];
    /**
     * Five watch slots, matching the loop bound in loadWatch.
     */
    private watchObject watch[]=new watchObject[5];
    
    Calendar c;
    
    Rect clockRect=new Rect();
    
    /**
     * Holds one watch design: drawable numbers for each part, source and destination rectangles,
     * hand matrices, size factors and per-layer colours.
     */
    class watchObject{
    	int face=0, hourHand=0, minHand=0, secHand=0, numbers=0, bezel=0;
    	Rect faceSrcRect=new Rect(), faceDesRect=new Rect();
    	Rect numbersSrcRect=new Rect(), numbersDesRect=new Rect();
    	Rect bezelSrcRect=new Rect(), bezelDesRect=new Rect();
    	
    	int back=0; String userPic="";
    	Rect backSrcRect=new Rect(), backDesRect=new Rect();
    	
    	private Matrix hourMatrix=new Matrix(),
    				   minMatrix=new Matrix(),
    				   secMatrix=new Matrix();
    	
    	/**
    	 * Size factors multiply each hand bitmap's width and height before it is rotated and
    	 * placed.
    	 */
    	private float secWid=.4f, secHeight=.7f, minWid=.8f, minHeight=.8f, hourWid=.9f, hourHeight=.5f;
    	private int[][] rgb;
    	private int hourRot,  minRot, secRot = 45;
    	
    	public watchObject(){
    		
    		// Three channel rows of ten entries, all starting at 240 so every layer is drawn
    		// unchanged until settings are loaded; loadWatch reads only the first
    		// maxConfigurables+1 entries.
    		rgb=new int[3][10];
    		for (int i=0; i<3; i++){ for (int i2=0; i2<10; i2++){ rgb[i][i2]=240; }}
    	}
    }

}
