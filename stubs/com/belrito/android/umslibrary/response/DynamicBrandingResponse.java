// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Server branding: colour and text overrides, logo image, XSI endpoint and actions path. */
public class DynamicBrandingResponse implements Serializable {
	private Branding branding;
	private String xsiEndpointUrl;
	private String xsiActionsPath;

	public Branding getBranding() { return branding; }
	public String getXsiEndpointUrl() { return xsiEndpointUrl; }
	public String getXsiActionsPath() { return xsiActionsPath; }

	/** The branding block; its lists are never null. */
	public static class Branding implements Serializable {
		private List<Color> colors;
		private List<Text> text;
		private Image images;
		private Boolean usernameAndPasswordPasteEditActionEnabled;

		public List<Color> getColors() {
			if (colors == null) {
				colors = new ArrayList<>();
			}
			return colors;
		}

		public List<Text> getText() {
			if (text == null) {
				text = new ArrayList<>();
			}
			return text;
		}

		public Image getImages() { return images; }

		/** The server's flag, or defaultValue when it sent none. */
		public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
			return usernameAndPasswordPasteEditActionEnabled != null ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
		}
	}

	/** A colour override: resource colour name and hex value. */
	public static class Color implements Serializable {
		private String name;
		private String hex;

		public String getName() { return name; }
		public String getHex() { return hex; }
	}

	/** A text override for one language. */
	public static class Text implements Serializable {
		private String name;
		private String language;
		private String string;

		public String getName() { return name; }
		public String getLanguage() { return language; }
		public String getString() { return string; }
	}

	/** The logo image: base path of the logo files. */
	public static class Image implements Serializable {
		private String src;

		public String getSrc() { return src; }
	}
}
