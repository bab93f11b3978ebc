/*
 * Empty package-private class with no members or behaviour.
 */
package com.jallador.m2active.client.bridge;

class PlaceholderB2 { }
