/*
 * Drives HomeScreenActivity under Robolectric through TestSupport. Each test opens a conversation,
 * answers the gallery or camera intent with receiveResult, and checks the messages and attachment
 * states in MessageStore and what the StandInServer returns. The Media shadow makes picked images
 * decode at their real sizes, and a @Before step clears FileProvider's root cache so content uris
 * point into the current test's files dir. Each test must assign server, because stop() calls
 * server.stop() and clears the shared MessageStore. The helpers poll with TestSupport.waitFor,
 * since uploads and downloads complete after the taps that start them.
 */
package org.belrito.iris;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.UCETB.Android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.attachments.AttachmentConstants.AttachmentState;
import org.belrito.iris.attachments.AttachmentUploader;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.ProviderAuthority;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attachments picked, previewed, uploaded to the stand-in, retried, downloaded by the recipient and opened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachmentTest.Media.class)
public class AttachmentTest {

	/** MediaStore.Images.Media.getBitmap as the framework does it (Robolectric's gives a blank 100 x 100 bitmap). */
	@Implements(MediaStore.Images.Media.class)
	public static class Media {
		/**
		 * Decodes the actual stream, so the resizing code sees the picked image's real dimensions.
		 * decodeStream yields null for data that is not an image, and try-with-resources closes
		 * the stream.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
			try (InputStream in = cr.openInputStream(url)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/**
	 * Assigned by each test; stop() dereferences it, so a test must set it before anything can
	 * fail.
	 */
	private StandInServer server;
	/**
	 * The current screen; open and the recipient test replace it by launching again.
	 */
	private HomeScreenActivity activity;

	/** FileProvider caches its roots once per process; each Robolectric test has its own files dir. */
	@Before
	public void freshFileProviderRoots() throws Exception {
		// Reads the private static sCache by reflection. Clearing it makes FileProvider resolve
		// its roots again against this test's files dir instead of the previous test's.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void stop() {
		server.stop();
		// MessageStore is a singleton that outlives the test, so its messages are removed here.
		MessageStore.getInstance().clear();
	}

	@Test
	public void pickPreviewAndSendOrCancel() throws Exception {
		server = TestSupport.server("alice");
		open("Bob Baker");
		Intent gallery = menu("Gallery");
		// The gallery item asks for documents with ACTION_OPEN_DOCUMENT.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
		// several picks come as content: uris in the result's ClipData
		ClipData two = ClipData.newRawUri("", content(image("a.jpg", 800, 600)));
		two.addItem(new ClipData.Item(content(image("wide.png", 2500, 1000))));
		Intent picked = new Intent();
		picked.setClipData(two);
		reply(gallery, picked);
		TestSupport.waitFor(() -> previews().size() == 2);
		// Each pick opens its own preview. After the first send closes its dialog, index 0 is the
		// second preview, so the same call sends both.
		previews().get(0).findViewById(R.id.attachment_preview_send).performClick();
		previews().get(0).findViewById(R.id.attachment_preview_send).performClick();
		// Waits until both uploads have finished; the first message holds a.jpg and the second
		// wide.png.
		List<MessageBean> sent = sent(2);
		AttachmentBean a = attachment(sent.get(0)), wide = attachment(sent.get(1));
		assertEquals("a.jpg", a.getTitle());
		// The stored url points under the server's attachments/ path.
		assertTrue(a.getOriginal().getUrl(), a.getOriginal().getUrl().startsWith(server.url() + "attachments/"));
		// the resized image arrives as the type it claims
		try (Response got = HttpClientManager.getInstance().getClient().newCall(new Request.Builder().url(wide.getOriginal().getUrl()).build()).execute()) {
			byte[] bytes = got.body().bytes();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
			assertEquals("wide.png 1920 image/png image/png", wide.getTitle() + " " + o.outWidth + " " + o.outMimeType + " " + got.header("Content-Type"));
		}
		// A cancelled preview sends nothing, which sent(3) below relies on.
		sendPicked(image("b.jpg", 600, 800), R.id.attachment_preview_cancel);

		Intent camera = menu("Camera");
		// The camera intent carries the output uri the app will read back. Its path is mapped onto
		// the files dir by stripping the leading /files/ segment.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = new FileOutputStream(new File(activity.getFilesDir(), output.getPath().replaceFirst("/files/", "")))) {
			bitmap(640, 480).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera result carries no data; the photo already written to the output uri is what
		// gets sent.
		reply(camera, null);
		AttachmentBean photo = attachment(sent(3).get(2));
		// Camera photos are titled with a capture_ prefix and must reach STATE_UPLOADED.
		assertTrue(photo.getTitle().startsWith("capture_"));
		assertEquals(AttachmentState.STATE_UPLOADED.ordinal(), photo.getState());
		// a file that is no image goes as it is
		File notes = new File(activity.getFilesDir(), "notes.txt");
		Files.write(notes.toPath(), "Agenda".getBytes());
		sendPicked(notes, R.id.attachment_preview_send);
		AttachmentBean doc = attachment(sent(4).get(3));
		assertEquals("notes.txt " + AttachmentState.STATE_UPLOADED.ordinal(), doc.getTitle() + " " + doc.getState());
	}

	@Test
	public void failedUploadIsRetriedUnderTheSameMessageId() throws Exception {
		server = TestSupport.server("alice");
		open("Bob Baker");
		// With the server stopped before the pick, the upload ends in STATE_UPLOAD_ERROR.
		server.stop();
		sendPicked(image("a.jpg", 800, 600), R.id.attachment_preview_send);
		assertEquals(AttachmentState.STATE_UPLOAD_ERROR.ordinal(), attachment(sent(1).get(0)).getState());
		String msgId = sent(1).get(0).getMsgId();
		// The new server's url is saved under serverUrl so the relaunched activity talks to it.
		server = StandInServer.start(0); // the server is back; the app signs in again, keeping its messages
		PreferenceStore.putString("serverUrl", server.url());
		open("Bob Baker");
		// The download icon on the failed message triggers the retry. The unchanged message id
		// shows the retry updates that message instead of sending a new one.
		shown(R.id.attachment_download_icon).performClick();
		assertEquals(AttachmentState.STATE_UPLOADED.ordinal(), attachment(sent(1).get(0)).getState());
		assertEquals(msgId, sent(1).get(0).getMsgId());
	}

	@Test
	public void recipientDownloadsAndOpensOthersAreRefused() throws Exception {
		server = TestSupport.server("alice");
		open("Bob Baker");
		// A 3000 x 2000 picture; the recipient's copy below must be 1920 wide.
		sendPicked(image("big.jpg", 3000, 2000), R.id.attachment_preview_send);
		AttachmentBean mine = attachment(sent(1).get(0));
		String url = mine.getOriginal().getUrl();
		// Clearing the store, switching userId to bob and launching again makes the same app act
		// as the recipient of alice's message.
		MessageStore.getInstance().clear();
		PreferenceStore.putString("userId", "bob");
		activity = TestSupport.launch();
		TestSupport.waitFor(() -> clickText(activity.getWindow().getDecorView(), "Alice Archer"));
		TestSupport.waitFor(() -> shown(R.id.attachment_download_icon) != null);
		shown(R.id.attachment_download_icon).performClick();
		// Looked up by the sender's attachment id; the wait polls this object until its state is
		// STATE_DOWNLOADED.
		AttachmentBean got = MessageStore.getInstance().getAttachment(mine.getAttachmentId());
		TestSupport.waitFor(() -> got.getState() == AttachmentState.STATE_DOWNLOADED.ordinal());
		BitmapFactory.Options o = new BitmapFactory.Options();
		try (FileInputStream in = new FileInputStream(got.getFileLocation())) {
			BitmapFactory.decodeStream(in, null, o);
		}
		assertEquals(1920, o.outWidth);
		// The image gets its click listener only after the download, so the test waits for it
		// before tapping.
		TestSupport.waitFor(() -> shown(R.id.attachment_image).hasOnClickListeners());
		shown(R.id.attachment_image).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals("content", view.getData().getScheme());

		// carol, who is neither sender nor recipient, signs in and requests the same url; the test
		// expects STATE_DOWNLOAD_ERROR.
		PreferenceStore.putString("userId", "carol");
		assertTrue(HttpClientManager.getInstance().signIn());
		AttachmentBean other = new AttachmentBean();
		other.setAttachmentId("carol");
		AttachmentUploader.getInstance().download(other, url, true);
		TestSupport.waitFor(() -> other.getState() == AttachmentState.STATE_DOWNLOAD_ERROR.ordinal());
	}

	@Test
	public void unreadablePickIsTurnedAway() throws Exception {
		server = TestSupport.server("alice");
		open("Bob Baker");
		// A file: uri to a file that was never written. isAttachmentRejected shows the unreadable
		// toast and no preview opens.
		reply(menu("Gallery"), new Intent().setData(Uri.fromFile(new File(activity.getFilesDir(), "gone.jpg"))));
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.utils_attachment_unreadable), ShadowToast.getTextOfLatestToast());
		assertTrue(previews().isEmpty());
	}

	private void open(String name) {
		// Launches the home screen, taps the contact row by its name, and waits until the
		// send-media icon is shown, meaning the conversation is open.
		activity = TestSupport.launch();
		View root = activity.getWindow().getDecorView();
		TestSupport.waitFor(() -> clickText(root, name));
		TestSupport.waitFor(() -> root.findViewById(R.id.sendMedia) != null && root.findViewById(R.id.sendMedia).isShown());
	}

	private void sendPicked(File file, int button) {
		// A single pick comes back through setData with a file: uri; the given button is either
		// send or cancel.
		reply(menu("Gallery"), new Intent().setData(Uri.fromFile(file)));
		TestSupport.waitFor(() -> previews().size() == 1);
		previews().get(0).findViewById(button).performClick();
	}

	private Uri content(File file) {
		// Builds the content: uri with the app's own authority, as a document picker would return
		// it.
		return FileProvider.getUriForFile(activity, ProviderAuthority.getAuthority(activity), file);
	}

	/** Taps the send-media icon and the menu item; the intent the fragment started for a result. */
	private Intent menu(String item) {
		// The tap opens the context menu, which Robolectric shows as a dialog holding a ListView;
		// the item whose text matches is clicked.
		activity.findViewById(R.id.sendMedia).performClick();
		ListView list = (ListView) TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
			}
		}
		// The chosen item starts an activity for a result; assertNotNull fails the test when the
		// item started nothing.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	private void reply(Intent started, Intent data) {
		// Delivers the result as RESULT_OK, as a picker or camera would.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
		TestSupport.waitFor(() -> true);
	}

	/** Waits until n attachment messages to bob are no longer uploading; returns them oldest first. */
	private static List<MessageBean> sent(int n) {
		List<MessageBean> out = new ArrayList<>();
		// The list is rebuilt on every poll. Messages without attachments or still uploading are
		// skipped, and the wait ends only at exactly n, so extra messages keep it waiting.
		TestSupport.waitFor(() -> {
			out.clear();
			for (MessageBean m : MessageStore.getInstance().getMessages("bob@iris.example")) {
				if (m.getAttachments() != null && attachment(m).getState() != AttachmentState.STATE_UPLOAD_INPROGRESS.ordinal()) {
					out.add(m);
				}
			}
			return out.size() == n;
		});
		return out;
	}

	private static AttachmentBean attachment(MessageBean m) {
		// Only the first attachment of a message is examined.
		return m.getAttachments().get(0);
	}

	private File image(String name, int w, int h) throws Exception {
		File f = new File(activity.getFilesDir(), name);
		try (OutputStream out = new FileOutputStream(f)) {
			// PNG for .png names and JPEG otherwise; the quality of 90 only affects JPEG.
			bitmap(w, h).compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static Bitmap bitmap(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// One solid opaque colour, enough for the size and type checks.
		b.eraseColor(0xff3366cc);
		return b;
	}

	private static List<Dialog> previews() {
		List<Dialog> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Preview dialogs are recognised by their send button, and only those still showing
			// count, so sent or cancelled previews drop out.
			if (d.isShowing() && d.findViewById(R.id.attachment_preview_send) != null) {
				out.add(d);
			}
		}
		return out;
	}

	/** The first shown view with this id on the screen. */
	private View shown(int id) {
		return TestSupport.find(activity.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
	}

	/** Clicks the clickable view holding the text, if shown. */
	private static boolean clickText(View root, String text) {
		View v = TestSupport.find(root, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString()));
		// The name is drawn by a TextView inside a clickable row, so the search climbs parents to
		// the first clickable view.
		while (v != null && !v.isClickable()) {
			v = (View) v.getParent();
		}
		// Returns false when the text is not on screen yet, which keeps TestSupport.waitFor
		// polling.
		return v != null && v.performClick();
	}
}
