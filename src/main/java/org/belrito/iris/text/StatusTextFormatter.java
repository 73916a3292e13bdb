/*
 * Converts a status text into a SpannableString with a URLSpan over each web address it finds,
 * after trimming. A null text gives an empty string.
 */
package org.belrito.iris.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns a presence status text into display text: trimmed, with web addresses as links. */
public final class StatusTextFormatter {

	private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+");

	private StatusTextFormatter() {
	}

	public static CharSequence format(String text) {
		if (text == null) {
			return "";
		}
		SpannableString s = new SpannableString(text.trim());
		Matcher m = URL.matcher(s);
		while (m.find()) {
			// Closing punctuation belongs to the sentence, not the address.
			String url = m.group().replaceFirst("[.,;:!?)\\]'}]+$", "");
			String target = url.regionMatches(true, 0, "www.", 0, 4) ? "http://" + url : url;
			// Trimming removes characters only from the end of the match, so the span runs from
			// the match start for the trimmed length; a match ending in ")" and "." ends two
			// characters earlier.
			s.setSpan(new URLSpan(target), m.start(), m.start() + url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}
}
