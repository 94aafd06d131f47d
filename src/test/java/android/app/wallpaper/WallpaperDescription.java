package android.app.wallpaper;

/** Host gap: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class, which android-all 15 lacks; without it WallpaperManager cannot load. */
public final class WallpaperDescription {
}
