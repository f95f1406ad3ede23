package android.app.wallpaper;

/**
 * Empty test-side class: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which
 * android-all for SDK 35 lacks, so getting the wallpaper service would fail without it.
 */
public final class WallpaperDescription {
}
