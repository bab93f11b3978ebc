/*
 * Declares one empty package-private class with no members.
 */
package com.jallador.m2active.client.android.grid;

class ToDeleteAXLFileObsoleteClass
{
}
