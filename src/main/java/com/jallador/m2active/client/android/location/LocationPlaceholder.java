package com.jallador.m2active.client.android.location;

/**
 * Empty package-private class.
 */
class LocationPlaceholder {

}
