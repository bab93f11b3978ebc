/*
 * Walks the pages of a carousel's adapter in order from position 0, reading the count on each
 * call, so pages added during iteration are also visited.
 */
package com.jallador.m2active.client.android.ui;

import java.util.Iterator;

class PageIterator implements Iterator {
	
	private int index;
	final Carousel.PageAdapter adapter;
	
	PageIterator(Carousel.PageAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public Object next(){
		return nextItem();
	}

	@Override
	public boolean hasNext() {
		return index < adapter.getCount();
	}

	/**
	 * Returns null past the end instead of throwing, and advances index only when it returns a
	 * page.
	 */
	public BaseView nextItem() {
		return index < adapter.getCount() ? adapter.getItem(index++) : null;
	}

	@Override
	public void remove() {
		adapter.removeItem(adapter.getItem(index));
	}
}
