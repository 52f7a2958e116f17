/*
 * Draws the activity's decor view into a bitmap and writes it as a PNG, replacing the previous
 * snapshot each time.
 */
package com.meizu.gamesdk.model.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/** The game bar's screenshot: the activity's window drawn into a PNG in the app's cache folder. */
public class SnapshotHelper {
    private static final String TAG = "SnapshotHelper";

    public static void takeSnapshot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Before layout the view measures 0, so the display size is used instead.
        int width = view.getWidth() > 0 ? view.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        // ARGB_8888 takes 4 bytes a pixel, so 1080 by 1920 needs 8,294,400 bytes until recycle
        // frees it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(activity.getCacheDir(), "gamebar_snapshot.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            // A failed write is only logged, and the bitmap is still recycled below.
            Log.w(TAG, e);
        }
        bitmap.recycle();
    }
}
