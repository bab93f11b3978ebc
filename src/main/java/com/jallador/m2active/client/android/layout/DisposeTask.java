/*
 * Runnable that removes one signature's view stack from the registry's shared map and calls show
 * on each view, newest first.
 */
package com.jallador.m2active.client.android.layout;

import com.jallador.m2active.client.android.ui.BaseView;

import java.util.Stack;

class DisposeTask implements Runnable {

		final Object target;
		final DisposableRegistry owner;
		
		DisposeTask(DisposableRegistry owner, Object target) {
			this.owner = owner;
			this.target = target;
		}
		
		@Override
		public void run() {
	    	// Rechecked here because an earlier posted task may already have removed this
	    	// signature.
	    	if(owner.disposables.containsKey(target)){
	    		Object o = owner.disposables.remove(target);
	    		if(o instanceof Stack) {
	    			Stack s = (Stack)o;
	    			while(!s.isEmpty()) {
	    				BaseView view = (BaseView)s.pop();
	    				view.show();
	    			}
	    		}
	    	}    		
		}
	
}
