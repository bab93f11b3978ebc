/*
 * Declares a callback that receives the finished operation and an integer result.
 */
package com.jallador.m2active.client.http;

public interface OperationListener {
    public void onComplete(HttpOperation source, int result);
}
