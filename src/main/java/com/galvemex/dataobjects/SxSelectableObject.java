package com.galvemex.dataobjects;

import android.graphics.drawable.Drawable;

/**
 * One row of a selectable list: two lines of text, an optional icon and an id for the caller.
 */
public class SxSelectableObject {

	private String text1;
	private String text2;
	private Drawable image;
	private int internalIntId;

	public SxSelectableObject(String text1, String text2, Drawable image) {
		this.text1 = text1;
		this.text2 = text2;
		this.image = image;
	}

	public String getText1() {
		return text1;
	}

	public String getText2() {
		return text2;
	}

	public Drawable getImage() {
		return image;
	}

	public int getInternalIntId() {
		return internalIntId;
	}

	public void setInternalIntId(int internalIntId) {
		this.internalIntId = internalIntId;
	}
}
