package com.jallador.m2active.client.android.layout;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.ui.BaseView;

import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Maps a signature object to a stack of views registered under it.
 * The views are shown again when the signature is disposed.
 */
public class DisposableRegistry {
    private static DisposableRegistry instance;
	/*
	 * Weak hashmap for disposable signatures
	 */
    WeakHashMap disposables= new WeakHashMap();
    private DisposableRegistry() {
    }
    /**
     * The instance is created lazily without synchronisation.
     */
    public static DisposableRegistry getInstance() {
    	if(instance==null)
    		instance= new DisposableRegistry();
    	return instance;
    }
	/**
	 * Add a disposable to the registry under the given signature
	 */
	public void addDisposable(Object signature, BaseView disposable) {
    	if(disposable== null) return;
    	Stack disposable_stack;
    	if(!disposables.containsKey(signature)){
    		disposable_stack = new Stack();
    	} else {
    		disposable_stack= (Stack)disposables.get(signature);
    	}
    	
    	disposable_stack.add(disposable);
    	// Views are kept in a stack, so they are shown again in the reverse order of registration.
    	disposables.put(signature, disposable_stack);
	}
    
    /**
     * Remove the disposables of the signature from the registry and show them again
     */
    public synchronized void dispose(Object signature) {    	
    	if(disposables.containsKey(signature)){
    		// Manipulate UI elements on main UI thread.
    		M2ActiveClient.mainHandler.post(new DisposeTask(DisposableRegistry.this, signature));
    	}
    }
    
}
