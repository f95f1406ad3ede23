package com.pritera.watchDesigner;

import android.app.Application;

/* flag telling the wallpaper to reload its watch settings */
class MyApp extends Application{
	 /**
	  * Static, so one flag is shared across the whole process; the wallpaper clears it after
	  * reloading.
	  */
	 static boolean reload=false;
}
