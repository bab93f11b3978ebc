/*
 * Plain mutable holder whose protected fields let subclasses such as DeferredImage set the bitmap
 * and mime type directly; the name is an extra label kept alongside them.
 */
package com.jallador.m2active.client.android.media;

import android.graphics.Bitmap;

/**
 * Holds a bitmap together with its mime type
 */
public class BitmapImage {

	protected String mimeType;
	protected Bitmap bitmap;
	private String name;

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap value) {
		this.bitmap = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
}
