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
	public void setBranding(Branding branding) { this.branding = branding; }
	public String getXsiEndpointUrl() { return xsiEndpointUrl; }
	public void setXsiEndpointUrl(String xsiEndpointUrl) { this.xsiEndpointUrl = xsiEndpointUrl; }
	public String getXsiActionsPath() { return xsiActionsPath; }
	public void setXsiActionsPath(String xsiActionsPath) { this.xsiActionsPath = xsiActionsPath; }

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

		public void setColors(List<Color> colors) { this.colors = colors; }

		public List<Text> getText() {
			if (text == null) {
				text = new ArrayList<>();
			}
			return text;
		}

		public void setText(List<Text> text) { this.text = text; }
		public Image getImages() { return images; }
		public void setImages(Image images) { this.images = images; }

		/** The server's flag, or defaultValue when it sent none. */
		public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
			return usernameAndPasswordPasteEditActionEnabled != null ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
		}

		public void setUsernameAndPasswordPasteEditActionEnabled(Boolean enabled) { usernameAndPasswordPasteEditActionEnabled = enabled; }
	}

	/** A colour override: resource colour name and hex value. */
	public static class Color implements Serializable {
		private String name;
		private String hex;

		public Color() {
		}

		public Color(String name, String hex) {
			this.name = name;
			this.hex = hex;
		}

		public String getName() { return name; }
		public String getHex() { return hex; }
	}

	/** A text override for one language. */
	public static class Text implements Serializable {
		private String name;
		private String language;
		private String string;

		public Text() {
		}

		public Text(String name, String language, String string) {
			this.name = name;
			this.language = language;
			this.string = string;
		}

		public String getName() { return name; }
		public String getLanguage() { return language; }
		public String getString() { return string; }
	}

	/** The logo image: base path of the logo files. */
	public static class Image implements Serializable {
		private String src;

		public Image() {
		}

		public Image(String src) {
			this.src = src;
		}

		public String getSrc() { return src; }
	}
}
