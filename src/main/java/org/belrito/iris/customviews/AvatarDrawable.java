/*
 * Draws a circular initials avatar. The constructor derives at most two uppercase initials, fixes
 * both colours and sets a 48dp intrinsic size. draw then scales the circle and the text to
 * whatever bounds the view assigns.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.UCETB.Android.R;

import org.belrito.iris.util.Branding;

/** A filled circle in the branded colour with the initials of a name. */
public class AvatarDrawable extends Drawable {

	private final String initials;
	private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int size;

	/** From a full name or a JID: up to two initials ("Bob Smith", "bob.smith@host" give "BS"). */
	public AvatarDrawable(Context context, String name) {
		StringBuilder b = new StringBuilder();
		String n = name == null ? "" : name.trim();
		// Cuts at an '@' only at index 1 or later; a string starting with '@' is kept whole.
		if (n.indexOf('@') > 0) {
			n = n.substring(0, n.indexOf('@'));
		}
		// Splits on runs of whitespace, dots, underscores or hyphens, so "bob.smith" gives "bob"
		// and "smith"; a null or blank name yields no initials and only the circle is drawn.
		for (String word : n.split("[\\s._-]+")) {
			// Skips the empty piece that a leading separator produces.
			if (!word.isEmpty() && b.length() < 2) {
				b.append(Character.toUpperCase(word.charAt(0)));
			}
		}
		initials = b.toString();
		circle.setColor(Branding.getColor(context, R.color.PrimaryBackground));
		text.setColor(Color.WHITE);
		text.setTextAlign(Paint.Align.CENTER);
		// Converts 48dp to pixels, for example 96px at density 2.0.
		size = Math.round(48 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		// Uses the smaller side so the circle fits inside non-square bounds.
		float d = Math.min(r.width(), r.height());
		canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), d / 2f, circle);
		// The text size follows the circle: 40% of the diameter, 40px for a 100px circle.
		text.setTextSize(d * 0.4f);
		// Moves the baseline by half of ascent plus descent so the glyphs sit centred; with ascent
		// -30 and descent 8 the baseline moves 11px down.
		canvas.drawText(initials, r.exactCenterX(), r.exactCenterY() - (text.descent() + text.ascent()) / 2f, text);
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public void setAlpha(int alpha) {
		circle.setAlpha(alpha);
		text.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		// The filter reaches only the circle, so the initials stay white.
		circle.setColorFilter(filter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the corners outside the circle are never painted.
		return PixelFormat.TRANSLUCENT;
	}
}
