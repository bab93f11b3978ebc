/*
 * A View that stands in for another view: it measures, lays out and draws the held view as its own
 * content, and takes that view's measured size as its own. The held view is kept through a
 * WeakReference, so the holder does not keep it alive, and measure, layout and draw each read it
 * back with get(). On API levels above 19, if the held view's tree contains a WebView, the holder
 * switches itself to a software layer.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ViewHolder extends View {
	@SuppressWarnings("unused")
	private static final String TAG = ViewHolder.class.getSimpleName();

	private WeakReference mirroredView = null;

	/**
	 * Creates a new ViewHolder with the specified view to display
	 */
	public ViewHolder(Context context, View view) {
		super(context);
		setMirroredView(view);
	}

	/**
	 * Null is rejected with IllegalArgumentException. Otherwise the holder is laid out again at
	 * its current bounds and a redraw is requested.
	 */
	private final void setMirroredView(View view) {
		if (view != null) {
			if (Build.VERSION.SDK_INT > 19) {
				checkForWebView(view);
			}

			this.mirroredView = new WeakReference(view);
			layout(getLeft(), getTop(), getRight(), getBottom());
			invalidate();
		}
		else {
			throw new IllegalArgumentException("A mirror view cannot contain a null view.");
		}
	}

	/*
		Switches this view to a software layer if the tree contains a WebView
	*/
	private void checkForWebView(View root)
	{
        // Walks the tree breadth-first, one level per pass, and stops at the first WebView found.
        ArrayList tovisit = new ArrayList();
        // Children of the current level are collected in a second list
        ArrayList nextToVisit = new ArrayList();

        if (root != null)
        {
			tovisit.add(root); // start with the root node
        }

        // Loop until no views are left to visit
        while (tovisit.isEmpty() == false)
        {
            Iterator it = tovisit.iterator();

			while (it.hasNext())
            {
            	View v = (View)it.next();
            	if (v instanceof WebView)
            	{
            		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            		return;
            	}

                if (v instanceof ViewGroup)
                {
                	ViewGroup vg = (ViewGroup)v;

                    for (int i = 0; i < vg.getChildCount(); i++)
                    {
                        View ch = vg.getChildAt(i);
                        nextToVisit.add(ch);
                    }
                }
           }

            tovisit = nextToVisit;
            nextToVisit = new ArrayList();
        }
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The held view is laid out only when the bounds change, and it gets the same coordinates
		// as the holder.
		if (changed) {
			((View) mirroredView.get()).layout(l, t, r, b);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final View mirroredView = (View) this.mirroredView.get();
		mirroredView.measure(widthMeasureSpec, heightMeasureSpec);
		// Replaces the size set by super.onMeasure with the held view's measured size.
		setMeasuredDimension(mirroredView.getMeasuredWidth(), mirroredView.getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		((View) mirroredView.get()).draw(canvas);
	}
}
