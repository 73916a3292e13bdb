/*
 * Side-menu row with a fixed id, title and icon, plus optional extras set through chained setters
 * that each return the same item, e.g. new SliderListItem(id, title, icon).setChecked(true).
 * Resource ids that are never set stay 0, and checked stays false.
 */
package org.belrito.iris.datamodel;

import android.view.MenuItem;

/**
 * One side-menu row: id, title and icon, with an optional hint, sub-label, switch state or a MenuItem title.
 */
public class SliderListItem {

	private final int id;
	private final int titleResId;
	private final int iconResId;
	private int hintResId;
	private int subTitleResId;
	private boolean checked;
	/**
	 * Nothing in this class assigns it, so it stays null unless set elsewhere.
	 */
	private MenuItem menuItem;

	public SliderListItem(int id, int titleResId, int iconResId) {
		this.id = id;
		this.titleResId = titleResId;
		this.iconResId = iconResId;
	}

	public int getId() {
		return id;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getHintResId() {
		return hintResId;
	}

	public SliderListItem setHintResId(int hintResId) {
		this.hintResId = hintResId;
		return this;
	}

	public int getSubTitleResId() {
		return subTitleResId;
	}

	public SliderListItem setSubTitleResId(int subTitleResId) {
		this.subTitleResId = subTitleResId;
		return this;
	}

	public boolean isChecked() {
		return checked;
	}

	public SliderListItem setChecked(boolean checked) {
		this.checked = checked;
		return this;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}
}
