/*
 * Shadows WallpaperManager.getDrawable so the app gets a wallpaper under Robolectric: a dark grey
 * ARGB_8888 bitmap, sized to the application's display metrics and wrapped in a BitmapDrawable.
 */
package com.lorlemex.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's wallpaper, as Android answers when none was set: a screen-sized bitmap drawable.
 * Robolectric 4.18.1's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription,
 * which sdk 35 lacks, so under sdk 35 no WallpaperManager (and no Context.getWallpaper()) can be had.
 * This shadow takes its place for the one call the app makes.
 */
@Implements(WallpaperManager.class)
public class DefaultWallpaper {

    @Implementation
    protected Drawable getDrawable() {
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // Width and height come from the configured display, so the bitmap matches the screen size
        // of the run; every call allocates a new bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        // A newly created bitmap is fully transparent, so it is filled with a solid colour to give
        // it visible content.
        bitmap.eraseColor(Color.DKGRAY);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
