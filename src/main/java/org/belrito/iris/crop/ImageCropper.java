/*
 * Launches the camera or the image picker so that the given fragment receives the result under a
 * request code. The camera's target path is saved in preferences before launch, so the result
 * handler can read it back through getCameraOutputPath. That method returns the fixed fallback
 * path until openCamera has run once.
 */
package org.belrito.iris.crop;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.ProviderAuthority;

/** Starts the camera and the gallery picker from a fragment, which receives the result. */
public final class ImageCropper {

	/** Setting that remembers the current photo file, so the result still finds it after a process restart. */
	private static final String CAMERA_OUTPUT_KEY = "cameraOutputPath";

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private ImageCropper() {
	}

	/** Camera (request 1200) writing a new file under files/camera through the FileProvider. */
	public static void openCamera(Fragment fragment) {
		Context context = fragment.getContext();
		// A millisecond timestamp in the name gives every capture its own file,
		// capture_<millis>.jpg under files/camera.
		File file = new File(new File(context.getFilesDir(), "camera"), "capture_" + System.currentTimeMillis() + ".jpg");
		// Creates files/camera when it is missing; the boolean result is ignored.
		file.getParentFile().mkdirs();
		// Saved before the camera starts, so the path survives if the process dies while the
		// camera app is in front.
		PreferenceStore.putString(CAMERA_OUTPUT_KEY, file.getAbsolutePath());
		// The camera app gets a FileProvider content URI with read and write grants rather than a
		// raw file path.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, ProviderAuthority.getAuthority(context), file))
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		fragment.startActivityForResult(intent, 1200);
	}

	/** Image picker: documents with several allowed and a persistable grant (9163), or get-content (9162) before API 19. */
	public static void openGallery(Fragment fragment) {
		// Document picking with a persistable grant needs API 19, so older devices fall back to
		// get-content.
		boolean documents = Build.VERSION.SDK_INT >= 19;
		Intent intent = new Intent(documents ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		if (documents) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		}
		// The result handler tells the two picker kinds apart only by the request code.
		fragment.startActivityForResult(intent, documents ? 9163 : 9162);
	}

	/** Path of the last photo the camera was asked to write (files/camera/capture.jpg before any). */
	public static String getCameraOutputPath() {
		// Returned only when no path has been stored yet.
		String fallback = new File(new File(AppUtils.getAppContext().getFilesDir(), "camera"), "capture.jpg").getAbsolutePath();
		return PreferenceStore.getString(CAMERA_OUTPUT_KEY, fallback);
	}
}
