/*
 * Shared helpers for the Robolectric tests. server() resets sign-in and writes a new server's URL
 * and user into the app's preferences, so it must run before launch(). launch() builds the home
 * screen and waits for sign-in. waitFor() drives the main looper with real time so that network
 * replies from other threads get delivered. find() and texts() walk the view tree in layout order.
 */
package org.belrito.iris;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.conversation.ChatFragment;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.util.PreferenceStore;
import org.robolectric.Robolectric;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in and the app as the host does, and waits on the main looper. */
public final class TestSupport {

	private TestSupport() {
	}

	/** A fresh stand-in on a free port, set as the app's server, signed in as {@code userId}; no state left from an earlier test. */
	public static StandInServer server(String userId) {
		// Clears the HttpClientManager singleton's session before the new server's URL and user
		// are written.
		HttpClientManager.getInstance().signOut();
		// Port 0 lets the system pick a free port, and url() reports the one used.
		StandInServer server = StandInServer.start(0);
		PreferenceStore.putString("serverUrl", server.url());
		PreferenceStore.putString("userId", userId);
		return server;
	}

	/** Launches the home screen and waits until sign-in is done: the header bound and the conversation list added. */
	public static HomeScreenActivity launch() {
		HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// Waits for both the side menu header and a resumed ChatFragment, which together mark that
		// sign-in finished.
		waitFor(() -> activity.getSideMenuAdapter() != null && activity.getSideMenuAdapter().getHeaderHolder() != null
				&& activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG) != null
				&& activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG).isResumed());
		return activity;
	}

	/** Runs the main looper, its clock moving with real time, until {@code condition} holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// The ten-second deadline is on the wall clock, not the looper clock.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			// Each round advances the looper's clock by 20 ms and runs what is due, then sleeps 20
			// ms so background threads progress. The looper clock thus tracks real time: a 3 s
			// pause is about 75 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// One last idle runs what was already due when the condition held; waitFor(() -> true)
		// therefore just idles once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view at or below {@code view}, in layout order, that {@code match} accepts; null if none. */
	public static View find(View view, Predicate<View> match) {
		// Pre-order, depth-first search: a view is tested before its children, and children go in
		// index order.
		if (match.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of the shown TextViews below {@code view}, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A view that is not VISIBLE hides its whole subtree. Only this view's own flag is read,
		// so when called on an inner view, its ancestors are not checked.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Empty texts are left out, so blank labels do not shift the indices callers rely on.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
