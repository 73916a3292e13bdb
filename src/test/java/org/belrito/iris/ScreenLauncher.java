/*
 * Launches the home screen against a StandInServer for the user id in the userId system property
 * (default alice). After a fixed pause that lets the first message fetch land, it prints every
 * shown text and renders the window into a 480 by 800 PNG under target.
 */
package org.belrito.iris;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start, not a test: runs the app in its host (Robolectric) against the server stand-in, prints
 * the texts on the home screen and writes target/screen.png. Run: mvn -B test -Dtest=ScreenLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

	@Test
	public void start() throws Exception {
		StandInServer server = TestSupport.server(System.getProperty("userId", "alice"));
		HomeScreenActivity activity = TestSupport.launch();
		long shown = System.currentTimeMillis() + 1500; // the messages fetched at sign-in reach the list
		// Drives the looper with real time until the pause is over.
		TestSupport.waitFor(() -> System.currentTimeMillis() > shown);
		View root = activity.getWindow().getDecorView();
		for (String text : TestSupport.texts(root)) {
			System.out.println("screen: " + text);
		}
		// Exact measure and layout give the views their size; without them the tree would draw at
		// zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// The NATIVE graphics mode on the class lets this Canvas produce real pixels.
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: written to target/screen.png");
		// There is no @After here, so the server is stopped inline.
		server.stop();
	}
}
