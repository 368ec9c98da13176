package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

/** Icon and picture bitmaps: each method gives a new bitmap, so callers may recycle the source. */
public class BitmapUtils {

	private static final int ICON_SIZE = 96;

	/** The table icon: the source drawn into a square of icon size. */
	public static Bitmap createIcon(Bitmap source) {
		Bitmap icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		new Canvas(icon).drawBitmap(source, null, new Rect(0, 0, ICON_SIZE, ICON_SIZE),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return icon;
	}

	/** The round header picture. */
	public static Bitmap toHeaderBitmap(Bitmap source) {
		Bitmap icon = createIcon(source);
		Bitmap header = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(header).drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE / 2f, paint);
		return header;
	}

	/** Decodes a picture file at about the given size, or null when it can't be read. */
	public static Bitmap decodeFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
