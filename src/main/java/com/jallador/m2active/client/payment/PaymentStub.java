/*
 * Declares a package-private class with no fields or methods.
 */
package com.jallador.m2active.client.payment;

class PaymentStub {

}
