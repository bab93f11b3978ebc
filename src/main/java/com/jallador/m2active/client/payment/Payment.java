package com.jallador.m2active.client.payment;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.http.HttpOperation;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

/**
 * Holds the data for one in-app purchase: product, item type, progress state, cancel flag, nonce,
 * request id and the signed store receipt. It round-trips through a LuaTable bundle: toBundle
 * writes the state by name and the longs as decimal strings, and the bundle constructor parses
 * them back. setState is the only setter that persists, by calling PaymentAdmin.persist, so other
 * changes are saved only when a later state change happens.
 */
class Payment
{
	PaymentAdmin store;

	private String productId;  // the product SKU
	private int itemType;

	private PaymentState state;
	private boolean cancelled;
	private HttpOperation owner;

	private long nonce;
	private long requestId;
	private String notificationId;
	private String signature;
	private String signedData;

	Payment(final PaymentAdmin store_, final String productId_, final int itemType_)
	{
		store = store_;

		productId = productId_;
		itemType = itemType_;
		state = PaymentState.Idle;
		cancelled = false;
		owner = null;

		nonce = -5L;
		requestId = -1L;
		notificationId = null;
		signature = null;
		signedData = null;
	}

	/**
	 * Restores a payment from a toBundle table, and fields missing from the table get defaults.
	 */
	Payment(final PaymentAdmin store_, final LuaTable bundle)
	{
		store = store_;
		productId = (String)bundle.rawget("productId");
		if (null != bundle.rawget("itemType"))
			itemType = (Integer) bundle.rawget("itemType");
		else
			itemType = 1;

		state = PaymentState.Idle;
		String stateString = (String)bundle.rawget("state");
		if (store != null)
			{
			store.lookupSpecial("Payment() stateString = "+stateString);
			}
		// A missing state leaves Idle, and unknown names also become Idle through stateFromName.
		if (null != stateString)
			state = stateFromName(stateString);
		cancelled = false;
		Object optionalCancelled = bundle.rawget("cancelled");
		if (null != optionalCancelled)
			cancelled = (Boolean) optionalCancelled;
		// nonce is required as a decimal string; a missing or non-numeric value makes parseLong
		// throw NumberFormatException.
		nonce = Long.parseLong((String)bundle.rawget("nonce"));
		requestId = -1L;
		String idString = (String)bundle.rawget("requestId");
		// A missing requestId keeps -1.
		if (null != idString)
			requestId = Long.parseLong(idString);
		notificationId = (String)bundle.rawget("notificationId");
		signature = (String)bundle.rawget("signature");
		signedData = (String)bundle.rawget("signedData");
	}

	@Override
	public String toString()
	{
		String stringRef = "";

		stringRef = stringRef+"productId="+productId+" itemType="+Integer.toString(itemType)
				+" state="+Payment.stateName(state)+" cancelled="+Boolean.toString(cancelled);
		stringRef = stringRef+" nonce="+Long.toString(nonce)+" requestId="+Long.toString(requestId)
				+" notificationId="+notificationId;
		stringRef = stringRef+" signature="+signature+" signedData="+signedData;

		return stringRef;
	}

	/**
	 * The keys and value types match what the bundle constructor reads, so toBundle followed by
	 * the constructor gives back the same fields; the owner reference is not included.
	 */
	public LuaTable toBundle()
	{
		LuaTable result = new LuaTableImpl();

		result.rawset("productId", productId);
		result.rawset("itemType", itemType);

		result.rawset("state", Payment.stateName(state));
		result.rawset("cancelled", cancelled);

		result.rawset("nonce", Long.toString(nonce));
		result.rawset("requestId", Long.toString(requestId));
		result.rawset("notificationId", notificationId);
		result.rawset("signature", signature);
		result.rawset("signedData", signedData);

		return result;
	}

	public String getProductId()
	{
		return productId;
	}

	public int getItemType()
	{
		return itemType;
	}

	public PaymentState getState()
	{
		return state;
	}

	public void  setState(final PaymentState val)
	{
		state = val;
		// The store must be non-null here, because persist dereferences it.
		persist();
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(final boolean val)
	{
		// Does not persist.
		cancelled = val;
	}

	public HttpOperation getOwner()
	{
		return owner;
	}

	public void setOwner(final HttpOperation owner_)
	{
		owner = owner_;
	}

	public long getNonce()
	{
		return nonce;
	}

	public void setNonce(final long val)
	{
		nonce = val;
	}

	public long getRequestId()
	{
		return requestId;
	}

	public String getSignature()
	{
		return signature;
	}

	public void setSignature(final String text)
	{
		signature = text;
	}

	public String getSignedData()
	{
		return signedData;
	}

	public void setSignedData(final String text)
	{
		signedData = text;
	}

	public static String stateName(PaymentState stateValue)
	{
		String result = "Unkown";
		// Switching on a null state throws NullPointerException.
		switch (stateValue)
			{
			case Idle:
					result = "Idle";
				break;
			case BackendInitSent:
					result = "BackendInitSent";
				break;
			case BackendInitSuccess:
					result = "BackendInitSuccess";
				break;
			case BackendInitError:
					result = "BackendInitError";
				break;
			case StorePaymentRequestSent:
					result = "StorePaymentRequestSent";
				break;
			case StorePaymentSuccess:
					result = "StorePaymentSuccess";
				break;
			case StorePaymentError:
					result = "StorePaymentError";
				break;
			case BackendRegisterSent:
					result = "BackendRegisterSent";
				break;
			case BackendRegisterSuccess:
					result = "BackendRegisterSuccess";
				break;
			case BackendRegisterError:
					result = "BackendRegisterError";
				break;
			case BackendRegisterDenied:
					result = "BackendRegisterDenied";
				break;
			case PaymentComplete:
					result = "PaymentComplete";
				break;
			}
		return result;
	}

	/**
	 * Names must match the enum spellings exactly, with case counting; an unknown name is logged
	 * and returns Idle, and a null name throws NullPointerException.
	 */
	public static PaymentState stateFromName(String nameText)
	{
		PaymentState result = PaymentState.Idle;
		if (nameText.equals("Idle"))
			result = PaymentState.Idle;
		else if (nameText.equals("Idle"))
			result = PaymentState.Idle;
		else if (nameText.equals("BackendInitSent"))
			result = PaymentState.BackendInitSent;
		else if (nameText.equals("BackendInitSuccess"))
			result = PaymentState.BackendInitSuccess;
		else if (nameText.equals("BackendInitError"))
			result = PaymentState.BackendInitError;
		else if (nameText.equals("StorePaymentRequestSent"))
			result = PaymentState.StorePaymentRequestSent;
		else if (nameText.equals("StorePaymentSuccess"))
			result = PaymentState.StorePaymentSuccess;
		else if (nameText.equals("StorePaymentError"))
			result = PaymentState.StorePaymentError;
		else if (nameText.equals("BackendRegisterSent"))
			result = PaymentState.BackendRegisterSent;
		else if (nameText.equals("BackendRegisterSuccess"))
			result = PaymentState.BackendRegisterSuccess;
		else if (nameText.equals("BackendRegisterError"))
			result = PaymentState.BackendRegisterError;
		else if (nameText.equals("BackendRegisterDenied"))
			result = PaymentState.BackendRegisterDenied;
		else if (nameText.equals("PaymentComplete"))
			result = PaymentState.PaymentComplete;
		else
			LogDispatcher.logError("PAY", "Payment.stateValue("+nameText+")  INVALID enum name");
		return result;
    }

	/**
	 * The first call passes only a descriptive string to the store; the second asks the store to
	 * save its payments.
	 */
	private void persist()
	{
		store.lookupSpecial("Payment.persist  productId = "+productId+" itemType = "+Integer.toString(itemType)+" state = "+stateName(state));
		this.store.persist();
	}
}
