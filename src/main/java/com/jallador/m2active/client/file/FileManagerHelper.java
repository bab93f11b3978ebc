/*
 * Declares an empty package-private class with no members.
 */
package com.jallador.m2active.client.file;

class FileManagerHelper {
}
