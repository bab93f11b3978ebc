/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.jallador.m2active.client.android.ui;

class EmptyStub
{
}
