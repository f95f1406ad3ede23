package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's listener, which is not served here: the app overrides onAdClosed.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
