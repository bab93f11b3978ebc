/*
 * Declares an empty package-private class that holds no members.
 */
package com.jallador.m2active.client.bridge;

class JsonStub {}
