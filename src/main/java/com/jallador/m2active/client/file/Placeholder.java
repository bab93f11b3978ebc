/*
 * Empty package-private class with no members or behavior.
 */
package com.jallador.m2active.client.file;

class Placeholder {
}
