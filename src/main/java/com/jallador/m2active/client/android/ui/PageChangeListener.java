package com.jallador.m2active.client.android.ui;

import android.support.v4.view.ViewPager;

import com.jallador.m2active.client.android.M2ActiveClient;

class PageChangeListener implements ViewPager.OnPageChangeListener {
	
	final Carousel carousel;
	PageChangeListener(Carousel carousel) {
		this.carousel = carousel;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Runs only when scrolling has stopped, so the jump off a copy page is not visible as a
		// scroll.
		if (carousel.wrapAround && ViewPager.SCROLL_STATE_IDLE == state) {
			// Reset the position shortly after scrolling has settled.
			M2ActiveClient.mainHandler.postDelayed(new ScrollResetTask(this), 50);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Positions on the copy pages are not reported; ScrollResetTask later jumps to the real
		// page, which calls this again.
		if (carousel.wrapAround && (0 == position || carousel.adapter.getCount()-1 == position))
			return;
		
		// The selection caused by an orientation change is not announced.
		if(carousel.orientationChanged) {
			// When the device changes orientation, onPageSelected is automatically
			// called but the positions are no longer correct and the notification
			// of the current page should not be done for the current page.
			return;
		}
		
		if (carousel.wrapAround && 1 < carousel.adapter.getCount()) {
			// We manage the modulo of the real carousel content
			if(0 == position) {
				// The view pager is at the left most position to generate an
				// infinite scroll impression.
				position = carousel.adapter.getCount() - 2;
			} else if (carousel.adapter.getCount()-1 == position) {
				// The view pager is at the right most position to generate an
				// infinite scroll impression.
				position = 1;
			} else {
				// Shifts past the leading copy so that the indicator and notification use a
				// 0-based real index.
				position--;
			}
		}

		carousel.selectIndicator(position);
		carousel.notifyPageChanged(position);
	}
}
