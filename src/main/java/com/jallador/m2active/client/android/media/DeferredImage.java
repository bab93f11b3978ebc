/*
 * Keeps a bitmap with its nine-patch chunk, padding and type name so a NinePatchDrawable can be
 * built on demand. The reported mime type is the constructor's typeName rather than the inherited
 * field.
 */
package com.jallador.m2active.client.android.media;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

public class DeferredImage extends BitmapImage {
	private final byte[] chunks;
	private Rect padding;
	private String typeName;
	public DeferredImage(Bitmap bm,byte[] chunks,Rect padding,String typeName) {
		bitmap = bm;
		this.chunks = chunks;
		this.padding = padding;
		this.typeName = typeName;
	}

	@Override
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public NinePatchDrawable getNinePatchDrawable(Resources resources,boolean useLua) {
		// When useLua is false, an empty Rect replaces the stored padding. mutate gives each
		// drawable its own state.
		Rect padding = this.padding;
		if (!useLua) {
			padding = new Rect();
		}
		return (NinePatchDrawable)new NinePatchDrawable(resources,
				bitmap,chunks,padding,typeName).mutate();
	}

	public int getPaddingLeft() {
		return padding.left;
	}

	public int getPaddingRight() {		
		// Converts the right inset into the x coordinate of the last padded column: width 100 with
		// right 10 gives 89.
		return bitmap.getWidth() - 1 - padding.right;
	}

	public int getPaddingTop() {
		return padding.top;
	}

	public int getPaddingBottom() {
		return bitmap.getHeight() - 1 - padding.bottom;
	}
	
	@Override
	public String getMimeType() {
		return typeName;
	}
}
