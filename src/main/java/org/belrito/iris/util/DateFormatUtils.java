/*
 * Parses an ISO-8601 expiry string by normalising it and trying a fixed list of patterns in order.
 * The first full match is rendered with DateUtils inside the utils_presence_until string.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.UCETB.Android.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats presence expiry times for display. */
public final class DateFormatUtils {

	/**
	 * Tried in order, offset forms first; the patterns without an offset read the time in the
	 * device's default time zone.
	 */
	private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm" };

	private DateFormatUtils() {
	}

	/** An ISO-8601 time as "until 14:30" (with the date when not today); unparsable input is returned as is. */
	public static CharSequence formatExpiryTime(Context context, String iso) {
		if (iso == null) {
			return null;
		}
		// Normalise to what SimpleDateFormat's "Z" reads on every API level: no fraction, +hhmm offsets.
		String s = iso.trim().replaceFirst("\\.\\d+", "").replaceFirst("[zZ]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String pattern : PATTERNS) {
			ParsePosition pos = new ParsePosition(0);
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			Date date = format.parse(s, pos);
			// Requiring the whole string to be consumed skips a pattern that matches only a
			// prefix. Strict parsing rejects out-of-range fields such as month 13.
			if (date != null && pos.getIndex() == s.length()) {
				long t = date.getTime();
				// A time on today's date shows only the clock time; other days add the date with
				// an abbreviated month.
				int flags = DateUtils.FORMAT_SHOW_TIME | (DateUtils.isToday(t) ? 0 : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
				return context.getString(R.string.utils_presence_until, DateUtils.formatDateTime(context, t, flags));
			}
		}
		return iso;
	}
}
