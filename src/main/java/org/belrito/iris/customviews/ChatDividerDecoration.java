/*
 * Reserves a gap under every list row and paints a divider drawable into it, across the list's
 * width inside its horizontal padding. getItemOffsets and onDraw both use height(), so the
 * reserved gap and the painted strip always match.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Draws a divider drawable below each row of a list. */
public class ChatDividerDecoration extends RecyclerView.ItemDecoration {

	private final Drawable divider;

	public ChatDividerDecoration(Context context, int drawableRes) {
		divider = ContextCompat.getDrawable(context, drawableRes);
	}

	private int height() {
		// At least 1px, so a drawable with no intrinsic height, which reports -1, still shows as a
		// line.
		return Math.max(1, divider.getIntrinsicHeight());
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, height());
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft(), right = parent.getWidth() - parent.getPaddingRight();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// Starts below the child's bottom margin and follows its translationY, so a divider
			// moves with its row while the row animates.
			int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin + Math.round(child.getTranslationY());
			divider.setBounds(left, top, right, top + height());
			divider.draw(c);
		}
	}
}
