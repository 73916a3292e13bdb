/*
 * Checks how Branding turns a DynamicBrandingResponse into colour, text, preference and logo-path
 * state, and how its helpers recolour views, drawables and the logo image. Each test builds a
 * response with Gson and hands it to setBrandingResponse and applyBranding, then reads the result
 * back through getColor, getString and getText, or through the drawables left on real and inflated
 * views. Branding keeps its settings in static fields, so reset and stop clear them around every
 * test. Logo tests fetch images from a StandInServer and watch the cache file under external
 * storage.
 */
package org.belrito.iris;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.UCETB.Android.R;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.belrito.iris.util.Branding;
import org.belrito.iris.util.PreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Branding on the app's resources and views, logos from the stand-in. LEGACY: native decodeFile fails on JDK 17. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BrandingTest {

	private Context ctx;
	private File cache;
	private StandInServer server;

	@Before
	public void reset() {
		// The cache path is where the tests expect Branding to write the downloaded logo; the logo
		// and info-page tests check for it directly.
		ctx = RuntimeEnvironment.getApplication();
		cache = new File(Environment.getExternalStorageDirectory(), "/Images/logo-top");
		// These static fields outlive a test, so both are cleared before each one to keep results
		// independent.
		Branding.logoBasePath = null;
		Branding.storageDir = null;
	}

	@After
	public void stop() {
		// Colour overrides are static too; clearing them stops one test's branding from changing
		// another's expected resource colours.
		Branding.clearColorOverrides();
		// Tearing Glide down drops its in-memory state, so a logo test cannot reuse an image
		// loaded by an earlier test.
		Glide.tearDown();
		// Only some tests start a server, so the field may still be null here.
		if (server != null) {
			server.stop();
		}
	}

	private static DynamicBrandingResponse response(String json) {
		return new Gson().fromJson(json, DynamicBrandingResponse.class);
	}

	private void apply(String branding) {
		// Wraps the fragment in a top-level branding object; Gson's lenient parsing accepts the
		// tests' unquoted keys and single-quoted strings.
		Branding.setBrandingResponse(response("{branding:" + branding + "}"));
		Branding.applyBranding(ctx);
	}

	@Test
	public void j16ResponseSetsColoursTextsPreferenceLogoPath() {
		server = TestSupport.server("alice");
		Locale.setDefault(Locale.GERMAN);
		apply("{colors:[{name:'PrimaryBackground',hex:'#102030'},{name:'PrimaryButton',hex:'#80336699'}],"
				+ "text:[{name:'BroadWorks Anywhere',language:'en',string:'Anywhere'},{name:'BroadWorks Anywhere',language:'de',string:'Überall'},"
				+ "{name:'Hi',language:'de',string:'Hallo'}],images:{src:'" + server.url() + "logos/'},"
				+ "usernameAndPasswordPasteEditActionEnabled:false}");
		for (int id : new int[] { R.color.PrimaryBackground, R.color.AccentText, R.color.ChatPrimaryText, R.color.SecondaryGradient }) {
			assertEquals(0xFF102030, Branding.getColor(ctx, id));
		}
		assertEquals(0x80336699, Branding.getColor(ctx, R.color.PrimaryButton));
		assertEquals("Überall", Branding.getString(ctx, R.string.broadworks_anywhere));
		assertEquals("Hallo", Branding.getText(ctx, "Hi"));
		// The default argument is true, so reading false proves applyBranding wrote the
		// preference.
		assertFalse(PreferenceStore.getBoolean("secureInputText", true));
		assertEquals(server.url() + "logos/", Branding.logoBasePath);
		// After the overrides are cleared, getColor falls back to the resource value again.
		Branding.clearColorOverrides();
		assertEquals(ctx.getColor(R.color.PrimaryBackground), Branding.getColor(ctx, R.color.PrimaryBackground));
	}

	@Test
	public void whiteEmptyUnknownAndNullColoursLeaveResources() {
		apply("{colors:[{name:'PrimaryButton',hex:'#FFFFFF'},{name:'SecondaryBackground',hex:''},{name:'NoSuchColour',hex:'#123456'}]}");
		for (int id : new int[] { R.color.PrimaryButton, R.color.SecondaryBackground, R.color.AccentText, R.color.SecondaryGradient }) {
			assertEquals(ctx.getColor(id), Branding.getColor(ctx, id));
		}
	}

	@Test
	public void textsFallBackToEnglishThenToTheResource() {
		Locale.setDefault(Locale.FRENCH);
		apply("{text:[{name:'BroadWorks Anywhere',language:'de',string:'Überall'},{name:'BroadWorks Anywhere',language:'en',string:'Anywhere'},"
				+ "{name:'Hi',language:'en',string:'Hello'}]}");
		assertEquals("Anywhere", Branding.getString(ctx, R.string.broadworks_anywhere));
		assertEquals("Hello", Branding.getText(ctx, "Hi"));
		apply("{text:[{name:'BroadWorks Anywhere',language:'de',string:'Überall'}]}");
		assertEquals(ctx.getString(R.string.broadworks_anywhere), Branding.getString(ctx, R.string.broadworks_anywhere));
		assertNull(Branding.getText(ctx, "Hi"));
	}

	@Test
	public void j17ColourHelpers() {
		// Six hex digits get opaque alpha, eight keep theirs, and an empty string yields white.
		assertEquals(0xFF336699, Branding.parseHexColor("#336699"));
		assertEquals(0x80336699, Branding.parseHexColor("#80336699"));
		assertEquals(0xFFFFFFFF, Branding.parseHexColor(""));
		// lighten keeps alpha and moves each channel 70% of the way to 255, truncating: 0x00 → 178
		// (0xB2), 0x64=100 → 100+155×0.7=208.5 → 208 (0xD0).
		assertEquals(0x80B2D0B2, Branding.lighten(0x80006400, 0.7f));
		// darken subtracts the amount from each channel and makes the result opaque: 0x64=100 − 20
		// = 80 (0x50), alpha 0x80 → 0xFF.
		assertEquals(0xFF505050, Branding.darken(0x80646464, 20));
		// withAlpha replaces the alpha with the fraction of 255, rounded: 0.3×255=76.5 → 77
		// (0x4D).
		assertEquals(0x4D336699, Branding.withAlpha(0xFF336699, 0.3f));
	}

	/**
	 * Reads the fill colour of every state of a selector, in the order the states were added,
	 * whether the child is a ColorDrawable or a GradientDrawable.
	 */
	private static int[] fills(Drawable d) {
		StateListDrawable s = (StateListDrawable) d;
		int[] out = new int[s.getStateCount()];
		for (int i = 0; i < out.length; i++) {
			Drawable c = s.getStateDrawable(i);
			out[i] = c instanceof ColorDrawable ? ((ColorDrawable) c).getColor() : ((GradientDrawable) c).getColor().getDefaultColor();
		}
		return out;
	}

	/** Stroke width and colour: GradientDrawable has no getters for them. */
	private static int[] stroke(GradientDrawable d) {
		Object state = d.getConstantState();
		return new int[] { ReflectionHelpers.<Integer>getField(state, "mStrokeWidth"),
				ReflectionHelpers.<ColorStateList>getField(state, "mStrokeColors").getDefaultColor() };
	}

	/** A selector of children for pressed, focused (when three are given) and the default state. */
	private static StateListDrawable states(Drawable... children) {
		StateListDrawable d = new StateListDrawable();
		// The last child always gets the empty state set, so with two children the states are
		// pressed then default, and with three they are pressed, focused and default.
		int[][] sets = { { android.R.attr.state_pressed }, { android.R.attr.state_focused } };
		for (int i = 0; i < children.length; i++) {
			d.addState(i == children.length - 1 ? new int[0] : sets[i], children[i]);
		}
		return d;
	}

	/** Gives the view a selector of shapes (pressed, focused, default), as the button branding calls recolour. */
	private <T extends View> T state(T view) {
		// Pressed starts as PrimaryButtonReverse, focused as selector_color and default as
		// PrimaryButton, so each branding call shows which states it recolours.
		GradientDrawable[] shapes = new GradientDrawable[3];
		int[] colours = { R.color.PrimaryButtonReverse, R.color.selector_color, R.color.PrimaryButton };
		for (int i = 0; i < 3; i++) {
			shapes[i] = new GradientDrawable();
			shapes[i].setColor(ctx.getColor(colours[i]));
		}
		view.setBackground(states(shapes));
		return view;
	}

	@Test
	public void j18ViewBranding() {
		// Only PrimaryButton is overridden to x; rev and pb stay resource values throughout.
		int x = 0xFF112233, rev = ctx.getColor(R.color.PrimaryButtonReverse), pb = ctx.getColor(R.color.PrimaryBackground);
		Branding.setColorOverrides(new HashMap<>(Collections.singletonMap(R.color.PrimaryButton, x)));
		SwitchCompat sw = LayoutInflater.from(ctx).inflate(R.layout.left_menu_list_item_with_switch, null).findViewById(R.id.slideswitch);
		Branding.tintSwitch(sw, x);
		int[] on = { android.R.attr.state_enabled, android.R.attr.state_checked };
		// Checked and enabled, the thumb takes the colour as given and the track takes its 70%
		// lightened form.
		assertEquals(x, sw.getThumbTintList().getColorForState(on, 0));
		assertEquals(Branding.lighten(x, 0.7f), sw.getTrackTintList().getColorForState(on, 0));

		View chat = LayoutInflater.from(ctx).inflate(R.layout.chat_layout, null);
		Button send = state(chat.findViewById(R.id.sendMessage));
		Branding.applyButtonBranding(ctx, send);
		// Button branding puts the override on pressed and the reverse colour on default, and
		// leaves focused unchanged.
		assertArrayEquals(new int[] { x, ctx.getColor(R.color.selector_color), rev }, fills(send.getBackground()));
		ImageButton image = state(new ImageButton(ctx));
		Branding.applyImageButtonBranding(ctx, image);
		// Image buttons get the reverse colour on pressed and focused, and the brand colour on
		// default.
		assertArrayEquals(new int[] { rev, rev, x }, fills(image.getBackground()));
		View page = state(new View(ctx));
		Branding.applyViewBackground(ctx, page);
		assertArrayEquals(new int[] { pb, pb, ctx.getColor(R.color.ContentBackground) }, fills(page.getBackground()));
		Button reverse = state(new Button(ctx));
		Branding.applyReverseButtonBranding(ctx, reverse);
		assertArrayEquals(new int[] { rev, rev, x }, fills(reverse.getBackground()));
		Drawable colours = states(new ColorDrawable(rev), new ColorDrawable(ctx.getColor(R.color.PrimaryButton)));
		// Each ColorDrawable state is recoloured from the resource ids in order: the first
		// (pressed) from PrimaryBackground, the last (default) from PrimaryButton.
		Branding.applyColorDrawableColors(ctx, colours, R.color.PrimaryBackground, R.color.PrimaryButton);
		assertArrayEquals(new int[] { pb, x }, fills(colours));

		Button join = chat.findViewById(R.id.joinRoomButton);
		GradientDrawable joinBg = (GradientDrawable) join.getBackground();
		Branding.applyButtonFill(ctx, join);
		assertEquals(x, joinBg.getColor().getDefaultColor());
		// A stroke-only call adds a 2-pixel border in the brand colour to the fill left by the
		// previous call.
		Branding.applyViewStroke(ctx, join);
		assertArrayEquals(new int[] { 2, x }, stroke(joinBg));
		// The combined call sets the stroke width to 0 while keeping the stroke colour.
		Branding.applyButtonFillAndStroke(ctx, join);
		assertArrayEquals(new int[] { 0, x }, stroke(joinBg));
		View readOnly = chat.findViewById(R.id.readOnlyView);
		Branding.applyViewFill(ctx, readOnly, R.color.PrimaryButton);
		assertEquals(x, ((GradientDrawable) readOnly.getBackground()).getColor().getDefaultColor());
		View header = LayoutInflater.from(ctx).inflate(R.layout.sliding_list_header_presence_view, null).findViewById(R.id.slider_header);
		Branding.applyGradient(ctx, header, R.color.PrimaryButton, R.color.PrimaryBackground, 0.5f, 0.25f);
		// The two float arguments do not change the gradient's colours, which run from the first
		// id to the second.
		assertArrayEquals(new int[] { x, pb }, ((GradientDrawable) header.getBackground()).getColors());

		EditText edit = chat.findViewById(R.id.messageComposeEdtText);
		Branding.applyEditTextBranding(edit);
		// The EditText ends up with a selector whose first state is a layer list; its bottom layer
		// carries a 2-pixel PrimaryBackground stroke.
		GradientDrawable focused = (GradientDrawable) ((LayerDrawable) ((StateListDrawable) edit.getBackground()).getStateDrawable(0)).getDrawable(0);
		assertArrayEquals(new int[] { 2, pb }, stroke(focused));
		ImageView voice = chat.findViewById(R.id.voiceCommandMsg);
		Branding.tintImage(voice, x);
		// PorterDuffColorFilter compares equal on colour and mode, so this proves an SRC_IN tint
		// with x.
		assertEquals(new PorterDuffColorFilter(x, PorterDuff.Mode.SRC_IN), voice.getDrawable().getColorFilter());
	}

	private int width(ImageView view) {
		// Zero means no drawable has been set yet.
		return view.getDrawable() == null ? 0 : view.getDrawable().getIntrinsicWidth();
	}

	/** The cached logo's width; 0 while it is missing or partly written. */
	private int cachedWidth() {
		try {
			// decodeFile returns null for a missing or unreadable file, so getWidth throws and the
			// catch reports 0.
			return BitmapFactory.decodeFile(cache.getPath()).getWidth();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	@Test
	public void j19LogoBundledDownloadedCachedDeleted() {
		ImageView view = new ImageView(ctx);
		// With no logoBasePath, the bundled logo is shown; at 120 pixels wide it can be told apart
		// from the 160-pixel download.
		Branding.loadLogoImage(ctx, view, R.drawable.logo_top);
		assertEquals(120, width(view));
		server = TestSupport.server("alice");
		Branding.logoBasePath = server.url() + "logos/";
		Branding.loadLogoImage(ctx, view, R.drawable.logo_top);
		// The download is asynchronous; the test waits until the view shows it and the cache file
		// holds it.
		TestSupport.waitFor(() -> width(view) == 160 && cachedWidth() == 160);
		ImageView cached = new ImageView(ctx);
		Branding.loadLogoImage(ctx, cached, R.drawable.logo_top);
		// A second view is asserted without waiting, so the cached file must already be shown when
		// loadLogoImage returns.
		assertEquals(160, width(cached));
		Branding.deleteCachedLogo(ctx);
		assertFalse(cache.exists());
		// setLogoPath starts a new download that writes the cache file again.
		Branding.setLogoPath(server.url() + "logos/");
		TestSupport.waitFor(() -> cachedWidth() == 160);
	}

	@Test
	public void failedLogoDownloadShowsBundledLogo() {
		server = TestSupport.server("alice");
		// The path returns no image, so the view must keep the bundled 120-pixel logo and no cache
		// file may appear.
		Branding.logoBasePath = server.url() + "missing/";
		ImageView view = new ImageView(ctx);
		Branding.loadLogoImage(ctx, view, R.drawable.logo_top);
		TestSupport.waitFor(() -> width(view) == 120);
		assertFalse(cache.exists());
	}

	@Test
	public void j20InfoPageAndXsiPaths() throws Exception {
		WebView web = new WebView(ctx);
		Branding.loadInfoPage(web, ctx);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// Without a logo base path, the page points at the bundled drawable and carries no script.
		assertTrue(page, page.contains("../drawable/logo_top.png") && !page.contains("<script>"));
		Branding.logoBasePath = "http://localhost/logos/";
		// Only the cache file's existence matters here; an empty file is enough to switch the page
		// to its script form.
		cache.getParentFile().mkdirs();
		new FileOutputStream(cache).close();
		Branding.loadInfoPage(web, ctx);
		page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.endsWith("[0].src = 'file://" + cache.getAbsolutePath() + "';</script>"));
		// A response with no branding object still supplies the XSI endpoint and actions path,
		// returned unchanged.
		Branding.setBrandingResponse(response("{xsiEndpointUrl:'https://xsi.example/',xsiActionsPath:'/xsi-actions/v2.0/'}"));
		assertEquals("https://xsi.example/", Branding.getXsiEndpointUrl());
		assertEquals("/xsi-actions/v2.0/", Branding.getXsiActionsPath());
	}
}
