/*
 * Checks that launching the home screen signs in at a StandInServer, binds the user's header,
 * applies the server's branding colour to the toolbar, lists the conversations with an unread
 * badge, and shows an empty state for a user with no conversations. Each launch waits for sign-in
 * through TestSupport.launch, and the second user gets a fresh server after the first one is
 * stopped.
 */
package org.belrito.iris;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.UCETB.Android.R;

import java.util.Arrays;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The host starts the home screen, which signs in at the stand-in and shows the landing page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private StandInServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void launchSignsInAndShowsConversations() {
		server = TestSupport.server("alice");
		HomeScreenActivity activity = TestSupport.launch();
		List<String> header = TestSupport.texts(activity.getSideMenuAdapter().getHeaderHolder().itemView);
		assertTrue(header.toString(), header.contains("Alice Archer"));
		// the stand-in's branding colours the toolbar
		assertEquals(0xFF6A1B9A, ((ColorDrawable) activity.findViewById(R.id.home_toolbar).getBackground()).getColor());
		View root = activity.getWindow().getDecorView();
		// The conversation rows arrive after the launch wait, so this polls until names and the
		// last message show.
		TestSupport.waitFor(() -> TestSupport.texts(root).containsAll(Arrays.asList("Bob Baker", "Carol Clark", "Hi Alice, lunch at noon?")));
		// and a shown unread badge
		View badge = TestSupport.find(root, v -> v.getId() == R.id.conversation_unread && v.getVisibility() == View.VISIBLE);
		assertEquals(0xFFC2185B, ((ColorDrawable) badge.getBackground()).getColor());

		server.stop(); // a user with no conversations starts too
		server = TestSupport.server("bob");
		HomeScreenActivity bob = TestSupport.launch();
		assertTrue(TestSupport.texts(bob.getSideMenuAdapter().getHeaderHolder().itemView).contains("Bob Baker"));
		// An empty list shows this text instead of rows.
		assertTrue(TestSupport.texts(bob.getWindow().getDecorView()).contains("No conversations"));
	}
}
