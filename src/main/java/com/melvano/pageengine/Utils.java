/*
 * Static helpers that load bitmaps from raw resources or app-private files, save them as PNG, and
 * resize, crop and combine them, plus small lookups for display size, app version code and today's
 * date. The scaling helpers all end in scaleBitmap, where the recycle flag frees the source once a
 * separate bitmap exists. The loaders return null and the saver returns false on any exception, so
 * callers must check the result.
 */
package com.melvano.pageengine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.format.Time;
import android.view.Display;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Utils {

	/**
	 * Any exception while opening or decoding is swallowed without logging; the result is null
	 * then, and also when the stream cannot be decoded.
	 */
	public static Bitmap loadBitmapFromRes(Context ctx, int resId) {
		Resources r = ctx.getResources();
		Bitmap tempBitmap = null;
		try {
			InputStream is = r.openRawResource(resId);
			tempBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
		}
		return tempBitmap;
	}

	public static Bitmap loadBitmapFromFile(Context ctx, String name) {
		Bitmap tempBitmap = null;
		try {
			FileInputStream fis = ctx.openFileInput(name);
			tempBitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (Exception e) {
			LogUtils.d("ENC", "Error loadBitmap: " + name + " -> "
					+ e.getMessage());
		}
		return tempBitmap;
	}

	public static boolean saveBitmapAsPNG(Context ctx, Bitmap bmp, String name) {
		boolean res = false;
		FileOutputStream fos;
		try {
			fos = ctx.openFileOutput(name, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static Bitmap scaleBitmap(final Bitmap bmp, int width, int height,
			boolean recycle) {
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, width, height,
				true);
		// The scaling call can return the same instance when the size already matches, so only a
		// distinct result allows recycling the source without breaking the returned bitmap.
		if (recycle && resizedBitmap != bmp) bmp.recycle();
		return resizedBitmap;
	}

	public static Bitmap scaleBitmapToWidth(final Bitmap bmp, int width,
			boolean recycle) {
		// Keeps the aspect ratio: a 400x300 bitmap scaled to width 200 gives prop 0.5 and height
		// 150; the int cast truncates any fraction.
		float prop = ((float) width) / bmp.getWidth();
		int height = (int) (bmp.getHeight() * prop);
		return scaleBitmap(bmp, width, height, recycle);
	}

	public static Bitmap scaleBitmapToHeight(final Bitmap bmp, int height,
			boolean recycle) {
		float prop = ((float) height) / bmp.getHeight();
		int width = (int) (bmp.getWidth() * prop);
		return scaleBitmap(bmp, width, height, recycle);
	}

	public static Bitmap scaleBitmapToWidthProp(final Bitmap bmp,
			int proportionWidth, int actualWidth, boolean recycle) {
		// Scales by a ratio of two widths: proportionWidth 720 over actualWidth 1080 on a 300-wide
		// bitmap gives width 200.
		float prop = ((float) proportionWidth) / actualWidth;
		int width = (int) (bmp.getWidth() * prop);
		return scaleBitmapToWidth(bmp, width, recycle);
	}

	public static Bitmap scaleBitmapAndCropToWidth(final Bitmap bmp,
			int maxWidth, int height, boolean recycle) {
		Bitmap bmpRes = scaleBitmapToHeight(bmp, height, recycle);
		// Keep the horizontal center when the scaled image is too wide
		if (bmpRes.getWidth() > maxWidth) {
			// A 500-wide result with maxWidth 300 starts the crop at x 100, keeping columns 100 to
			// 399.
			Bitmap rBmp = Bitmap.createBitmap(bmpRes, (bmpRes.getWidth() - maxWidth) / 2, 0,
					maxWidth, bmpRes.getHeight());
			if (recycle) bmpRes.recycle();
			bmpRes = rBmp;
		}
		return bmpRes;
	}

	public static Bitmap cropBitmap(final Bitmap bmp, int width, int height,
			boolean recycle) {
		Bitmap bmpRes;
		// Clamping keeps the crop rectangle inside the source: a 300x80 request on a 200x100
		// bitmap becomes 200x80 at offset (0, 10).
		if (width > bmp.getWidth())
			width = bmp.getWidth();
		if (height > bmp.getHeight())
			height = bmp.getHeight();
		// Centered crop
		bmpRes = Bitmap.createBitmap(bmp,
				(bmp.getWidth() - width) / 2,
				(bmp.getHeight() - height) / 2,
				width,
				height);
		if (recycle && bmpRes != bmp) bmp.recycle();
		return bmpRes;
	}

	public static Bitmap mergeBitmaps(final Bitmap bmp1, Bitmap bmp2, int x,
			int y, boolean recycle) {
		Bitmap res;
		Canvas cs;
		// The result takes bmp1's size, so any part of bmp2 drawn beyond it at (x, y) is clipped.
		res = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),
				Bitmap.Config.ARGB_8888);
		cs = new Canvas(res);
		cs.drawBitmap(bmp1, 0, 0, null);
		cs.drawBitmap(bmp2, x, y, null);
		if (recycle) {
			bmp1.recycle();
			bmp2.recycle();
		}
		return res;
	}

	public static int getScreenWidth(Activity ctx) {
		Display display = ctx.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	public static int getScreenHeight(Activity ctx) {
		Display display = ctx.getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}

	public static int getAppVersion(Context ctx) {
		// Stays 0 when the package lookup fails.
		int v = 0;
		try {
			v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}

	public static String getTodayAsString() {
		Time today = new Time();
		today.setToNow();
		// Formats the current local date as an eight-digit, year-month-day string.
		return today.format("%Y%m%d");
	}

	public Time getToday() {
		Time today = new Time();
		today.setToNow();
		return today;
	}

}
