/*
 * Package-private class with no members, visible only inside the crypto package.
 */
package com.jallador.m2active.client.b.crypto;

class Marker2 {
}
