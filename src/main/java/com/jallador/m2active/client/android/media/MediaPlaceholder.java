package com.jallador.m2active.client.android.media;

/**
 * Empty package-private class.
 */
class MediaPlaceholder {

}
