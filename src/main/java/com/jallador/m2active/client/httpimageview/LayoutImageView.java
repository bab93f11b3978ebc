/*
 * An ImageView that asks its HttpImageView owner to reload whenever its layout bounds change.
 * loadImage needs a non-zero size and sizes its requests to the view.
 */
package com.jallador.m2active.client.httpimageview;

import android.content.Context;
import android.widget.ImageView;

class LayoutImageView extends ImageView {
    final HttpImageView owner;
    LayoutImageView(HttpImageView owner, Context context) {
        super(context);
        this.owner = owner;
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && owner.imageUrl != null) {
            owner.loadImage(this);
        }
    }

}
