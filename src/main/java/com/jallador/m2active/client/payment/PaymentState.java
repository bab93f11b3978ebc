/*
 * Enumerates thirteen payment states covering backend init, store payment and backend registration
 * outcomes; copyValues returns a cloned array on each call.
 */
package com.jallador.m2active.client.payment;

enum PaymentState
{
  Idle,
  BackendInitSent,
	 BackendInitSuccess,
  BackendInitError, 
StorePaymentRequestSent, 
 StorePaymentSuccess, 
  StorePaymentError , 
  BackendRegisterSent,
  BackendRegisterSuccess,
  BackendRegisterError, 
  BackendRegisterBackOffError,
  BackendRegisterDenied, 
  PaymentComplete;

  public static PaymentState[] copyValues() { return ((PaymentState[])values().clone()); }
}
