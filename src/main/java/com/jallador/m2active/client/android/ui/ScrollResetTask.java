package com.jallador.m2active.client.android.ui;

class ScrollResetTask implements Runnable {
	
	final PageChangeListener listener;
	
	ScrollResetTask(PageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// If the pager has settled on a copy page, it jumps without animation to the real page
		// that copy shows, so scrolling appears to wrap around.
		int idx = listener.carousel.pager.getCurrentItem();

		if (idx == listener.carousel.adapter.getCount() - 1) {
			// Last (infinite scroll) item is being displayed. Reset to first actual item.				
			listener.carousel.pager.setCurrentItem(1, false);
		} else if (idx == 0) {
			// First (infinite scroll) item is being displayed. Reset to last actual item.				
			listener.carousel.pager.setCurrentItem(listener.carousel.adapter.getCount() - 2, false);
		}
	}
}
