/*
 * Static helpers for density scaling and for clipping a bitmap to a rounded rectangle.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class GraphicsHelper {

	public static int getScaledSizeBasedOnDensity(int size, Context context) {
		// Adding 0.5 before the int cast rounds to nearest: size 10 at density 1.5 gives 15, and
		// 11 gives 16.5 + 0.5, so 17.
		return (int) (size * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		// Eight equal values give an x and a y radius for each of the four corners.
		return getRoundedCornerBitmap(bitmap, new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
	}

	/**
	 * radii holds x and y of the top-left, top-right, bottom-right and bottom-left corners.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float[] radii) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radii, Path.Direction.CW);
		canvas.drawPath(path, paint);
		// The rounded path drawn first acts as a mask; SRC_IN keeps the source bitmap only where
		// the mask is opaque, so the corners stay transparent in the ARGB_8888 output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
