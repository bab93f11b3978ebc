/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.jallador.m2active.client.network;

class EmptyNetworkHolder {
}
