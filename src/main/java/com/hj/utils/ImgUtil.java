/*
 * Bitmap helpers: scaling a bitmap to exact pixel dimensions and turning any Drawable into a
 * Bitmap.
 */
package com.hj.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片处理工具类
 */
public class ImgUtil {

	/**
	 * 将图片缩放到指定宽高
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		Matrix matrix = new Matrix();
		// Separate x and y factors stretch the image without keeping its aspect ratio, so 200x100
		// to 50x50 scales by 0.25 and 0.5. The true argument turns on filtering.
		matrix.postScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Drawable→Bitmap，非BitmapDrawable时画到一张新图上
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// Returns the drawable's own bitmap rather than a copy, so changes to it show in the
			// drawable.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables such as plain colors report an intrinsic size of -1, so Math.max makes the
		// bitmap at least 1x1 and lets createBitmap succeed.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
