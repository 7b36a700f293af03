/*
 * Checks the bitmap helpers in Utils on small white bitmaps with a black mark at the centre. Sizes
 * show each result's dimensions, while the centre and corner pixels show whether the content
 * stayed centred. Native graphics mode gives the tests real pixel data to read.
 */
package com.melvano.pageengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    /** White, with a black 2x2 mark at the centre. */
    private static Bitmap marked(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        // The mark covers the four pixels around (width/2, height/2); for 100x80 that is x 49 to
        // 50 and y 39 to 40, so the centre pixel lies on it.
        for (int x = width / 2 - 1; x <= width / 2; x++)
            for (int y = height / 2 - 1; y <= height / 2; y++) bmp.setPixel(x, y, Color.BLACK);
        return bmp;
    }

    private static void assertMarkedAtCentre(Bitmap bmp) {
        assertEquals(Color.BLACK, bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2));
        assertEquals(Color.WHITE, bmp.getPixel(0, 0));
    }

    @Test
    public void scalingKeepsTheAspectRatio() {
        // Scaling 200x100 to width 50 keeps the 2:1 ratio and gives height 25; scaling it to
        // height 30 gives width 60.
        Bitmap scaled = Utils.scaleBitmapToWidth(marked(200, 100), 50, false);
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());
        Bitmap tall = Utils.scaleBitmapToHeight(marked(200, 100), 30, false);
        assertEquals(60, tall.getWidth());
        assertEquals(30, tall.getHeight());
    }

    @Test
    public void cropsKeepTheCentre() {
        // The width is cut from 100 to 60 from the middle, while the height stays 80 because the
        // bitmap is shorter than the 200 asked for.
        Bitmap cropped = Utils.cropBitmap(marked(100, 80), 60, 200, false);
        assertEquals(60, cropped.getWidth());
        assertEquals(80, cropped.getHeight());
        assertMarkedAtCentre(cropped);

        // A 200x100 source ends up 100x100 with the mark still centred, so equal strips are
        // dropped from both sides.
        Bitmap fitted = Utils.scaleBitmapAndCropToWidth(marked(200, 100), 100, 100, false);
        assertEquals(100, fitted.getWidth());
        assertEquals(100, fitted.getHeight());
        assertMarkedAtCentre(fitted);
    }

    @Test
    public void mergeKeepsTheFirstBitmapsSize() {
        Bitmap top = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        top.eraseColor(Color.RED);
        // The 50x50 red top is drawn at (80,80) and clipped to the 100x100 base, so (90,90) turns
        // red while the centre mark is untouched.
        Bitmap merged = Utils.mergeBitmaps(marked(100, 100), top, 80, 80, false);
        assertEquals(100, merged.getWidth());
        assertEquals(100, merged.getHeight());
        assertEquals(Color.RED, merged.getPixel(90, 90));
        assertMarkedAtCentre(merged);
    }

    @Test
    public void savedPngLoadsBackTheSameSize() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(true, Utils.saveBitmapAsPNG(context, marked(30, 20), "saved.png"));
        Bitmap loaded = Utils.loadBitmapFromFile(context, "saved.png");
        assertEquals(30, loaded.getWidth());
        assertEquals(20, loaded.getHeight());
        assertMarkedAtCentre(loaded);

        // Each save closes its file, so repeated saves leave no descriptors open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) Utils.saveBitmapAsPNG(context, marked(30, 20), "saved.png");
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
