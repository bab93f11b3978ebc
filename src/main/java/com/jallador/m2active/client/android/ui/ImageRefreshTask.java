/*
 * Refreshes an ImageComponent from its loaded image: a DeferredImage makes the owner rebuild its
 * background, a BitmapImage's bitmap goes straight into the image view, and anything else, null
 * included, changes nothing.
 */
package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.client.android.media.BitmapImage;
import com.jallador.m2active.client.android.media.DeferredImage;

class ImageRefreshTask implements Runnable {
	
	final ImageComponent owner;
	
	ImageRefreshTask(final ImageComponent owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if(owner.loadedImage instanceof DeferredImage) {						
			owner.updateBackground();
		} else if(owner.loadedImage instanceof BitmapImage) {
			owner.getImageView().setImageBitmap(owner.loadedImage.getBitmap());
		}
	}
}
