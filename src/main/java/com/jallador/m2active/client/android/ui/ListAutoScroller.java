package com.jallador.m2active.client.android.ui;

import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Scrolls step by step toward a fixed point, posting itself again until the list settles.
 */
public class ListAutoScroller implements Runnable {
            private ListView listView;
            /**
             * The code only reads scrollState and lastPosition, so with their default of 0 run
             * does nothing and uses the default branch.
             */
            private int scrollState;

            // Set this in the constructor
            private final int fadingEdgeLength;

            private int lastPosition;
            private int lastScrolledPosition;
            private int scrollDuration;

            public ListAutoScroller(ListView listView) {
                this.listView = listView;
                // Used as the margin to leave when more items exist beyond the edge.
                fadingEdgeLength = ViewConfiguration.get(this.listView.getContext()).getScaledFadingEdgeLength();
            }

            void stop() {
                listView.removeCallbacks(this);
            }

            @Override
            public void run() {
                int listHeight = listView.getHeight();
                int firstPosition = listView.getFirstVisiblePosition();

                switch (scrollState) {
                    case 1:
                        // We're trying to position the last entry of the list fully on-screen
                        // and with the fading edge showing below it (which implies there are more
                        // entries below it). We can try to achieve this by looking at the position
                        // and size of the last item and scrolling appropriately.

                        int lastItemIndex = listView.getChildCount() - 1;
                        // This assumes the child views are the visible positions in order,
                        // starting at the first visible one.
                        int lastVisiblePosition = firstPosition + lastItemIndex;

                        if (lastItemIndex >= 0) {
                            if (lastVisiblePosition == lastScrolledPosition) {
                                // We've already done a pass, but the list is still trying
                                // to settle down, so do nothing this time and wait for it
                                // to hopefully reach a fixed point.
                                listView.post(this);
                            } else {

                                View lastItem = listView.getChildAt(lastItemIndex);

                                int lastItemHeight = lastItem.getHeight();
                                // This is the distance from the item's top down to the bottom of
                                // the list, not a bottom coordinate.
                                int lastItemBottom = listHeight - lastItem.getTop();

                                // All coordinates are relative to the listView

                                // Scroll just enough so that the bottom of the last item
                                // is at the bottom of the visible area, with an edge showing.
                                int scrollBy = lastItemHeight - lastItemBottom + ((lastVisiblePosition < listView.getCount() - 1) ? fadingEdgeLength : listView.getPaddingBottom());
                                listView.smoothScrollBy(scrollBy, scrollDuration);

                                lastScrolledPosition = lastVisiblePosition;

                                if (lastVisiblePosition < lastPosition) {
                                    // The list has not yet settled down to a fixed point.
                                    // Continue looping and hope that it reaches one.
                                    listView.post(this);
                                }
                            }
                        }
                        break;

                    case 2:
                        if (firstPosition == lastScrolledPosition) {
                            // Do nothing - wait for the list to reach its fixed point
                            listView.post(this);
                        } else {
                            View topItem = listView.getChildAt(0);

                            if (topItem != null) {
                                // Scroll to top of the screen
                                int scrollBy = topItem.getTop() - ((firstPosition > 0) ? fadingEdgeLength : listView.getPaddingTop());
                                listView.smoothScrollBy(scrollBy, scrollDuration);

                                lastScrolledPosition = firstPosition;

                                if (firstPosition > lastPosition) {
                                    // Continue looping and hope for a fixed point
                                    listView.post(this);
                                }
                            }
                        }
                        break;

                    default:
                }
            }
        }
