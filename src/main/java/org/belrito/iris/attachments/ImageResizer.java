/*
 * Rescales a bitmap to a fixed longest side and writes it as a timestamped file under the cache's
 * "resized" directory, returning a file uri. The format follows the sanitised name's extension.
 * Any I/O or compression failure is logged and returns null rather than throwing.
 */
package org.belrito.iris.attachments;

import android.graphics.Bitmap;
import android.net.Uri;

import com.belrito.android.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.belrito.iris.util.AppUtils;

/** Scales large images down for upload. */
public final class ImageResizer {

	/** Longest side of an uploaded image, in pixels. */
	private static final int MAX_SIDE = 1920;

	private ImageResizer() {
	}

	/** Scales the bitmap so its longer side is 1920 px and writes it to the cache, as PNG for a .png name, else JPEG; null on failure. */
	public static Uri resize(Bitmap bitmap, String filename) {
		// For a 3840x2160 bitmap the scale is 1920/3840 = 0.5, which gives 1920x1080.
		float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
		// The Math.max(1, ...) stops a very thin image from rounding to a zero side, so 4000x1
		// becomes 1920x1.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		File dir = new File(AppUtils.getAppContext().getCacheDir(), "resized");
		// A null name defaults to a JPEG name. Other names are sanitised the same way as
		// downloaded attachments.
		String name = filename == null ? "image.jpg" : filename.replaceAll("[^\\w.-]", "_");
		// The millisecond prefix keeps repeated resizes of the same name from overwriting each
		// other.
		File file = new File(dir, System.currentTimeMillis() + "_" + name);
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			try (OutputStream out = new FileOutputStream(file)) {
				// Only a ".png" ending, in any case, selects PNG. The quality of 85 matters only
				// for JPEG.
				if (!scaled.compress(name.toLowerCase(Locale.ROOT).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out)) {
					throw new IOException("compression failed");
				}
			}
			return Uri.fromFile(file);
		} catch (IOException e) {
			Logger.error("ImageResizer", "resize failed", e);
			return null;
		}
	}
}
