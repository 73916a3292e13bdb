package org.belrito.iris;

import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;

/** J0: the host starts the home screen, which signs in at the stand-in and shows the landing page. */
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
		List<String> screen = TestSupport.texts(activity.getWindow().getDecorView());
		assertTrue(screen.toString(), screen.contains("Bob Baker") && screen.contains("Carol Clark")
				&& screen.contains("Hi Alice, lunch at noon?"));
	}
}
