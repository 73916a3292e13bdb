/*
 * Answers, for one row view and its adapter position, whether a long press may proceed.
 */
package org.belrito.iris.sidemenu;

import android.view.View;

/**
 * Tells whether a side-menu row may be long-pressed.
 */
public interface ItemLongPressFilter {

	boolean isLongPressAllowed(View view, int position);
}
