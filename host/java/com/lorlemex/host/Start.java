/*
 * Resolves the launcher activity through the package manager instead of naming it, and drives that
 * activity through Robolectric's lifecycle with the server running and the service bound. It then
 * walks the decor view tree depth-first for text. Before drawing, it forces a fixed 480x800
 * measure and layout, so the picture does not depend on the configured display.
 */
package com.lorlemex.host;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The app's start in its host: launches the activity that the manifest names as MAIN/LAUNCHER
 * against the stand-in server, prints the texts its screen shows and saves a PNG of it.
 * Run by ./start (mvn test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void launch() throws Exception {
        // Started before the activity is built so that its first requests find the server; the
        // finally block stops it even when a later step throws.
        StandInServer server = RobolectricHost.startServer();
        try {
            RobolectricHost.bindMintService();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            // Takes the first match; if the manifest has no launcher activity, the list is empty
            // and get(0) throws IndexOutOfBoundsException.
            ResolveInfo launcher = found.get(0);
            // Makes the intent explicit, so the built activity receives the intent a launcher
            // would send.
            main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
            // setup() runs create, start, postCreate and resume and makes the activity visible, as
            // a real launch would.
            Activity activity = Robolectric.buildActivity(type, main).setup().get();
            View screen = activity.getWindow().getDecorView();
            assertNotNull(screen);
            System.out.println("Screen: " + type.getName());
            printTexts(screen);

            // Exact specs give the decor view a fixed 480x800 size whatever the display, matching
            // the bitmap it is drawn into below.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory and named after the activity's simple
            // class name, so each run overwrites the previous picture.
            File png = new File("target/start/" + type.getSimpleName() + ".png").getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + png);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first in child order; an invisible or gone view is skipped together with its whole
     * subtree. EditText is tested before TextView because it is a subclass, so a field prints its
     * text and hint even when empty, while other TextViews print only when they have text.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("  field: \"" + field.getText() + "\" (hint: " + field.getHint() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
