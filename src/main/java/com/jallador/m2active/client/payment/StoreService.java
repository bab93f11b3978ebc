/*
 * Drives in-app purchases through a payment backend and the Android in-app billing service (AIDL
 * API version 3). A purchase enters through purchase2 or resumePendingPurchases, gets a Payment
 * from the PaymentAdmin, and continueProcessing moves it through its states. The steps are:
 * backend /start returns a nonce, a queued BuyItemTask launches the buy intent on the attached
 * Activity, handleActivityResult captures the signed receipt, and /bought registers it, while
 * onComplete maps each HTTP status back into a Payment state. A restore runs beginRestore,
 * /startrestore, RestorePurchasesTask and /restore, and is tracked by the restoring and
 * synchronizing flags. Billing tasks wait in a static queue that is drained once the billing
 * service is bound.
 */
package com.jallador.m2active.client.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.RuntimeModule;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.http.HttpPostOperation;
import com.jallador.m2active.client.http.OperationListener;
import com.jallador.m2active.logging.LogDispatcher;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is both the ServiceConnection for the billing binding and the OperationListener of
 * every backend POST it issues, so all HTTP results arrive in onComplete and are routed by the
 * restore flags or by the Payment that owns the operation.
 */
public class StoreService extends Service implements ServiceConnection, OperationListener {

	/**
	 * Must be set through setActivity before a BuyItemTask runs, because the buy intent is started
	 * from this activity.
	 */
	private Activity activity = null;

	/**
	 * Holds the in-flight Payment objects; lookups by product id and by owning HttpOperation tie
	 * store and backend callbacks back to a payment.
	 */
	private final PaymentAdmin purchaseTracker;

	/**
	 * Set for the whole restore flow; while true, onComplete treats every HTTP result as restore
	 * traffic and never looks up a Payment.
	 */
	private boolean restoring = false;
	/**
	 * True only while the /startrestore reply is outstanding, which lets onComplete tell that
	 * reply apart from the later /restore reply.
	 */
	private boolean synchronizing = false;

	/**
	 * Static, so one binding serves any instance; it is null before onServiceConnected and after a
	 * disconnect, and enqueueTask uses that to choose between binding and draining.
	 */
	private static IInAppBillingService billingService;

	/**
	 * Product id of the last buy intent built; handleActivityResult finds the Payment through it
	 * because the activity result carries only the request code, and each later BuyItemTask
	 * overwrites it.
	 */
	private String pendingProductId = "";

	/**
	 * Static FIFO of StoreTask objects waiting for a bound billing service.
	 */
	private static LinkedList pendingTasks = new LinkedList();

	public StoreService()
	{
		logDebug("StoreService() constructor");
		purchaseTracker = new PaymentAdmin(this);
	}


	/**
	 * The flag is raised before the request goes out so the /startrestore reply is routed to the
	 * restore branch of onComplete.
	 */
	public void beginRestore() {
		restoring = true;
		startRestoreRequest();
	}

	/**
	 * Each helper forwards to LogDispatcher under the PAY tag, at a dispatcher level that differs
	 * from the helper's name: this one uses logDebug, logInfo uses logError, logDebug uses
	 * logInfo, and only the two-argument logError keeps logError.
	 */
	public static void logError(String s)
	{
		LogDispatcher.logDebug("PAY", s);
	}

	public static void logInfo(String s)
	{
		LogDispatcher.logError("PAY", s);
	}

	public static void logError(String s, Throwable t)
	{
		LogDispatcher.logError("PAY", s, t);
	}

	public void logDebug(String s)
	{
		LogDispatcher.logInfo("PAY", s);
	}

	public String getServiceName() {
		return requireServiceName();
	}

	/**
	 * Throws a RuntimeException when the setting is null or empty; getServiceName goes through
	 * here too, so every backend request builder fails this way without a configured service name.
	 */
	public String requireServiceName() {
		String name = AppConfig.getInstance().getServiceName();
		if (name == null || name.equals("")) {
			throw new RuntimeException("Please define service_name in your settings");
		}
		return name;
	}

	public String getBackendUrl() {
		return AppConfig.getInstance().getPaymentUrl();
	}

	/**
	 * Posts {service, platform "android", acit, productId} to the payment URL plus /start. A JSON
	 * failure marks BackendInitError and re-enters continueProcessing, which reports result 0 and
	 * removes the payment.
	 */
	private void startBackendPayment(Payment purchaseRequest) {
		String url = getBackendUrl() + "/start";
		HttpPostOperation op = new HttpPostOperation(url);
		op.realm = getServiceName();
		JSONObject obj = new JSONObject();
		try {
			obj.put("service", requireServiceName());
			obj.put("platform", "android");
			obj.put("acit", RuntimeModule.getInstance().getAcit());
			obj.put("productId", purchaseRequest.getProductId());
		} catch (JSONException e) {
			logError("backendPaymentStart JSONObject error", e);
			purchaseRequest.setState(PaymentState.BackendInitError);
			continueProcessing(purchaseRequest);
			return;
		}
		logDebug(url + " " + obj.toString());
		op.setBody(obj.toString());
		op.setBodyType(1);
		op.setBodyContentType("application/json");
		op.setResultListener(this);
		op.execute();
		// The owner link is what onComplete's findByToken uses to map this operation's reply back
		// to the payment.
		purchaseRequest.setOwner(op);
		purchaseRequest.setState(PaymentState.BackendInitSent);
	}

	/**
	 * The backend nonce travels as the buy payload; the state then marks the payment as waiting
	 * for the activity result.
	 */
	private void launchStorePurchase(Payment purchaseRequest) {
		enqueueTask(new StoreService.BuyItemTask(purchaseRequest.getProductId(),
				purchaseRequest.getItemType(),
				purchaseRequest.getNonce()));
		purchaseRequest.setState(PaymentState.StorePaymentRequestSent);
	}

	/**
	 * Posts the receipt from handleActivityResult to /bought, with signature and signedData nested
	 * as a JSON string inside the body; a JSON failure marks BackendRegisterError.
	 */
	private void reportPurchaseToBackend(Payment purchaseRequest)
	{
		String url = getBackendUrl() + "/bought";
		HttpPostOperation op = new HttpPostOperation(url);
		op.realm = getServiceName();
		JSONObject obj = new JSONObject();
		try {
			JSONObject receipt = new JSONObject();
			receipt.put("signature", purchaseRequest.getSignature());
			receipt.put("signedData", purchaseRequest.getSignedData());
			obj.put("receipt", receipt.toString());
			obj.put("acit", RuntimeModule.getInstance().getAcit());
			obj.put("productId", purchaseRequest.getProductId());
		} catch (JSONException e) {
			logError("reportToBackend JSONObject error", e);
			purchaseRequest.setState(PaymentState.BackendRegisterError);
			continueProcessing(purchaseRequest);
			return;
		}
		logDebug(url + " " + obj.toString());
		op.setBody(obj.toString());
		op.setBodyType(1);
		op.setBodyContentType("application/json");
		op.setResultListener(this);
		op.execute();
		purchaseRequest.setOwner(op);
		purchaseRequest.setState(PaymentState.BackendRegisterSent);
	}


	/**
	 * No Payment is involved, so no owner is set. synchronizing is raised first so onComplete
	 * reads the reply as the nonce-bearing start reply, and a JSON error is only logged before the
	 * request is still sent.
	 */
	private void startRestoreRequest() {
		synchronizing = true;
		String url = getBackendUrl() + "/startrestore";
		HttpPostOperation op = new HttpPostOperation(url);
		op.realm = getServiceName();
		JSONObject obj = new JSONObject();
		try {
			obj.put("service", requireServiceName());
			obj.put("platform", "android");
			obj.put("acit", RuntimeModule.getInstance().getAcit());
		} catch (JSONException e) {
			logError("backendSynchronizeStart JSONObject error", e);
		}
		logDebug(url + " " + obj.toString());
		op.setBody(obj.toString());
		op.setBodyType(1);
		op.setBodyContentType("application/json");
		op.setResultListener(this);
		op.execute();
	}

	/**
	 * signatures and data are parallel lists read with the same index, so data needs at least as
	 * many entries as signatures; two owned items, for example, give a purchases array of two
	 * objects, each with an empty productId.
	 */
	private void sendRestoreToBackend(ArrayList signatures, ArrayList data, long nonce)
	{
		String url = getBackendUrl() + "/restore";
		HttpPostOperation op = new HttpPostOperation(url);
		op.realm = getServiceName();
		JSONObject obj = new JSONObject();
		try {
			JSONArray jsonarray = new JSONArray();
			for (int i = 0; i < signatures.size(); i++) {
				String signature = (String) signatures.get(i);
				String signedData = (String) data.get(i);
				JSONObject receipt = new JSONObject();
				receipt.put("signature", signature);
				receipt.put("signedData", signedData);
				JSONObject jobj = new JSONObject();
				jobj.put("productId", "");
				jobj.put("receipt", receipt.toString());
				jsonarray.put(jobj);
			}
			obj.put("service", requireServiceName());
			obj.put("platform", "android");
			obj.put("acit", RuntimeModule.getInstance().getAcit());
			obj.put("purchases", jsonarray);
			obj.put("nonce", nonce);
		} catch (JSONException e) {
			logError("reportSynchronizationsToBackend JSONObject error", e);
		}
		logDebug(url + " " + obj.toString());
		op.setBody(obj.toString());
		op.setBodyType(1);
		op.setBodyContentType("application/json");
		op.setResultListener(this);
		op.execute();
	}




	/**
	 * Queued by launchStorePurchase and run from drainPendingTasks once the billing service is
	 * bound.
	 */
	class BuyItemTask extends StoreService.StoreTask {
		protected String productId;
		protected int itemType;
		protected long payload;

		BuyItemTask(String productId1, int aItemType1, long payload1) {
			productId = productId1;
			itemType = aItemType1;
			payload = payload1;
		}

		@Override
		public long run2() {
			// Item type 0 maps to "subs" and 1 and 2 map to "inapp"; any other value is logged and
			// the empty string is still passed to getBuyIntent.
			String itemTypeGoogle = "";
			switch (itemType) {
				case 0:
					itemTypeGoogle = "subs";
					break;
				case 1:
					itemTypeGoogle = "inapp";
					break;
				case 2:
					itemTypeGoogle = "inapp";
					break;
				default:
					logDebug("invalid item-type: " + Integer.toString(itemType));
			}
			try {
				logError("Constructing buy intent for " + productId + ", item type: " + itemTypeGoogle);
				// Recorded before the request, so even a failed attempt replaces the id that
				// handleActivityResult will look up.
				pendingProductId = productId;
				String payloadText = Long.toString(payload);
				logError("payload = " + payloadText);
				// The payload is the nonce in decimal, so nonce 4 is sent as "4".
				Bundle buyIntentBundle = billingService.getBuyIntent(3,
						getPackageName(),
						productId,
						itemTypeGoogle,
						payloadText);
				int response = getResponseCode(buyIntentBundle);
				String purchaseData = (String)buyIntentBundle.get("INAPP_PURCHASE_DATA");
				logError("INAPP_PURCHASE_DATA =");
				logError(purchaseData);
				logError(buyIntentBundle.toString());
				// For item type 1 with response 7, the owned copy is consumed first; on success
				// the same buy is re-queued and this run returns without touching the Payment,
				// while a skipped or failed consume falls through to StorePaymentError.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					logInfo("Unable to buy item, Error response: " + getResponseMessage(response));
					if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED && itemType == 1) {

						logError("The item type is Store.CONSUMABLE, try to consume the item first");

						ConsumeResult consumeResult = consumePurchase(productId);
						switch (consumeResult) {
							case CONSUME_FAILED:
								break;
							case CONSUME_SUCCEEDED:
								// If the service is still bound, enqueueTask drains the queue at
								// once, so the retry runs nested inside this call.
								enqueueTask(new BuyItemTask(productId,
										itemType, payload));
								return 0;
							case CONSUME_SKIPPED:
								break;
						}
					}
					Payment purchaseRequest = purchaseTracker.findByProductId(productId);
					if (purchaseRequest == null) {
						logInfo("unknown productId : " + productId);
					} else {
						purchaseRequest.setState(PaymentState.StorePaymentError);
						continueProcessing(purchaseRequest);
					}
				} else {
					// On OK the BUY_INTENT is started with RC_REQUEST and zero flags;
					// handleActivityResult accepts only results carrying that code.
					PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
					int requestCode = RC_REQUEST;
					logError("Launching buy intent for " + productId + ". Request code: " + requestCode);
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
							requestCode, new Intent(), Integer.valueOf(0).intValue(),
							Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
				}
			}
			catch (IntentSender.SendIntentException e) {
				logError("SendIntentException while launching purchase flow for sku " + productId, e);
			} catch (RemoteException e) {
				logError("RemoteException while launching purchase flow for sku " + productId, e);
			}
			return 0;
		}
	}

	/**
	 * Carries the nonce from the /startrestore reply into the /restore request.
	 */
	class RestorePurchasesTask extends StoreService.StoreTask {

		private long nonce = -1L;

		RestorePurchasesTask(Long aNonce) {
			this.nonce = aNonce;
		}

		@Override
		public long run2() {
			logError("RestorePurchasesRequest:run()");

			boolean result = true;

			ArrayList ownedSkus = new ArrayList();
			ArrayList purchaseDataList = new ArrayList();
			ArrayList signatureList = new ArrayList();
			String[] extraSkuTypes = new String[] { "inapp", "subs" };
			// Both types are queried, "inapp" then "subs", and each is paged by continuation
			// token; the three lists are appended together so index i refers to the same purchase
			// in each.
			for (String skuExtraType : extraSkuTypes) {
				String continuationToken = null;
				try {
					do {
						Bundle ownedItems = billingService.getPurchases(3,
								getPackageName(),
								skuExtraType,
								continuationToken);
						int response = getResponseCode(ownedItems);
						if (response == 0) {
							ArrayList ownedSubItems = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList purchaseSubDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList signatureSubList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							ownedSkus.addAll(ownedSubItems);
							purchaseDataList.addAll(purchaseSubDataList);
							signatureList.addAll(signatureSubList);
							continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						} else {
							logInfo(getResponseMessage(response));
							result = false;
							continuationToken = null;
						}
					} while (continuationToken != null);
				} catch (RemoteException e) {
					logError("Synchronization error", e);
					result = false;
				}
			}
			logError("ownedSkus: " + ownedSkus.toString());
			logError("purchaseDataList: " + purchaseDataList.toString());
			logError("signatureList: " + signatureList.toString());

			// Any owned item is sent to the backend, even if one type failed, and the result
			// arrives later in onComplete. With no items, result 0 is reported after an error and
			// result 1 otherwise.
			if (ownedSkus.size() > 0) {
				sendRestoreToBackend(signatureList, purchaseDataList,
						this.nonce);
			} else if (!result) {
				restoring = false;
				Store.getInstance().notifySynchronizeResult(0);
			} else {
				restoring = false;
				Store.getInstance().notifySynchronizeResult(1);
			}
			return 0;
		}
	}

	/**
	 * drainPendingTasks ignores the value returned by run2.
	 */
	abstract class StoreTask {
		public abstract long run2();

	}

	/**
	 * SKIPPED means no owned purchase matched; FAILED covers query, parse and consume errors.
	 */
	enum ConsumeResult
	{
		CONSUME_SKIPPED,
		CONSUME_FAILED,
		CONSUME_SUCCEEDED;
	}

	/**
	 * Request code that ties the purchase activity result to this service.
	 */
	private static final int RC_REQUEST = 10001;
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * Scans owned "inapp" purchases page by page for a record whose productId matches and stops
	 * paging once a token is found; a later match on the same page replaces an earlier one. The
	 * fixed test product id skips the query and uses a constant token.
	 */
	protected ConsumeResult consumePurchase(String productId)
	{
		String purchaseToken = null;
		logError("Trying to consume, productId = " + productId);
		if (!productId.equals("android.test.purchased"))
		{
			try {
				String continuationToken = null;
				do {
					Bundle ownedItems = billingService.getPurchases(3,
							getPackageName(),
							"inapp",
							continuationToken);
					int response = getResponseCode(ownedItems);
					// One non-OK page, or one entry that fails to parse, fails the whole attempt.
					if (response != RESULT_OK) {
						logInfo("getPurchases() failed: " + getResponseMessage(response));
						return ConsumeResult.CONSUME_FAILED;
					}

					ArrayList purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = (String)purchaseDataList.get(i);
						try {
							JSONObject o = new JSONObject(purchaseData);

							logError("ownedItems productId = " + o.getString("productId"));

							if (productId.equals(o.getString("productId")))
							{
								purchaseToken = o.getString("purchaseToken");
							}
						}
						catch (JSONException e) {
							logInfo("JSON exception purchaseData");
							return ConsumeResult.CONSUME_FAILED;
						}
					}
					continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				} while ((continuationToken != null) && (purchaseToken == null));
			} catch (RemoteException e) {
				logError("RemoteException while doing getPurchases", e);
				return ConsumeResult.CONSUME_FAILED;
			}
		}
		else
		{
			logInfo("productId == android.test.purchased");
			purchaseToken = "inapp:com.jallador.m2paytest:android.test.purchased";
		}
		if (purchaseToken == null) {
			logError("Nothing to consume");
			return ConsumeResult.CONSUME_SKIPPED;
		}

		logError("purchaseToken = " + purchaseToken);

		try
		{
			if (billingService.consumePurchase(3,
					getPackageName(),
					purchaseToken) == RESULT_OK)
			{
				logError("consume " + productId + " succeeded, purchaseToken = " + purchaseToken);
				billingService.consumePurchase(3, getPackageName(), purchaseToken);
				return ConsumeResult.CONSUME_SUCCEEDED;
			}

			logInfo("consume " + productId + " failed, purchaseToken = " + purchaseToken);
			return ConsumeResult.CONSUME_FAILED;
		} catch (RemoteException e) {
			logError("RemoteException while doing consumePurchase", e);
		}
		return ConsumeResult.CONSUME_FAILED;
	}

	/**
	 * A null bundle yields 6 and a missing code yields 0. Integer is returned as is and Long is
	 * narrowed to int; any other type throws a RuntimeException, which the RemoteException and
	 * SendIntentException catches in the tasks do not handle.
	 */
	int getResponseCode(Bundle b)
	{
		if (b == null) {
			logInfo("Bundle is null");
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		Object code = b.get("RESPONSE_CODE");
		if (code == null) {
			logInfo("Bundle with null response code, assuming OK (known issue)");
			return RESULT_OK;
		}
		if ((code instanceof Integer)) {
			int r = ((Integer)code).intValue();
			return r;
		}
		if ((code instanceof Long)) {
			int r = (int)((Long)code).longValue();
			return r;
		}
		logInfo("Unexpected type for bundle response code.");
		logInfo(code.getClass().getName());
		throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
	}

	/**
	 * Same mapping as the Bundle version, read from the intent extras; handleActivityResult calls
	 * it only after checking the intent for null.
	 */
	int getResponseCode(Intent intent)
	{
		Bundle extras = intent.getExtras();
		Object code = extras.get("RESPONSE_CODE");
		if (code == null) {
			logInfo("Intent with no response code, assuming OK (known issue)");
			return RESULT_OK;
		}
		if ((code instanceof Integer)) {
			int r = ((Integer)code).intValue();
			return r;
		}
		if ((code instanceof Long)) {
			int r = (int)((Long)code).longValue();
			return r;
		}
		logInfo("Unexpected type for intent response code.");
		logInfo(code.getClass().getName());
		throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
	}

	static final int RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/**
	 * Codes at or below -1000 index the second table by -1000 minus the code, so -1005 gives index
	 * 5, "-1005:User cancelled". Codes 0 to 8 index the first table, so 7 gives "7:Item Already
	 * Owned", and anything else gives "<code>:Unknown".
	 */
	public static String getResponseMessage(int code)
	{
		String responseResults = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned";
		String helperResults = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt";
		String[] response = responseResults.split("/");
		String[] helpers = helperResults.split("/");
		if (code <= -1000) {
			int index = -1000 - code;
			if ((index >= 0) && (index < helpers.length))
				return helpers[index];
			return String.valueOf(code) + ":Unknown IAB Helper Error";
		}

		if ((code >= 0) && (code < response.length))
			return response[code];
		return String.valueOf(code) + ":Unknown";
	}

	/**
	 * The support checks only log their outcome and nothing is blocked; the final drain runs every
	 * task queued while the binding was pending.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		logDebug("StoreService service Connected");

		billingService = IInAppBillingService.Stub.asInterface(service);

		int response = 0;
		try
		{
			logError("Checking for in-app billing 3 support.");

			response = billingService.isBillingSupported(3, getPackageName(), "inapp");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logInfo("Error checking for billing v3 support.");
			}

			logError("In-app billing version 3 supported for " + getPackageName());

			response = billingService.isBillingSupported(3, getPackageName(), "subs");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				logError("Subscriptions AVAILABLE.");
			} else {
				logError("Subscriptions NOT AVAILABLE. Response: " + response);
			}
		}
		catch (RemoteException e) {
			logInfo("RemoteException while setting up in-app billing.");
			e.printStackTrace();
		}
		this.drainPendingTasks();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		logDebug("StoreService service Disconnected");
		// Clearing the field makes the next enqueueTask bind again instead of draining.
		billingService = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind here; the instance is built with its
		// constructor and given a context through setContext.
		return null;
	}

	public void setContext(Context context) {
		// Gives getPackageName, getPackageManager and bindService a context, so it must precede
		// any billing work; ContextWrapper refuses a second base context with an
		// IllegalStateException.
		attachBaseContext(context);
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}


	/************************************
	 *
	 *  Interface OperationListener
	 *
	 *************************************/

	@Override
	public void onComplete(HttpOperation op, int status) {
		if (restoring) {
			if (synchronizing)
			{
				synchronizing = false;
				logDebug("httpFinished (synchronizeStart) status code = " + Integer.toString(op.getHttpStatusCode()));
				// Only a 201 with a nonce in its body starts the device-side query; any other
				// status ends the restore with result 0.
				switch (op.getHttpStatusCode()) {
					case 201:
						long nonce = -1L;
						try {
							if (op.getRawTextData() != null) {
								JSONObject obj = new JSONObject(op.getRawTextData());
								nonce = obj.getLong("nonce");
								logDebug("startrestore nonce received: " + Long.toString(nonce));
							}
						} catch (JSONException e) {
							logError("httpFinished while SynchronizeStart JSONObject error", e);
						}
						if (nonce == -1L)
						{
							logDebug("No valid synchronize nonce received");
							// Here restoring stays set and no result is reported.
							return;
						}
						enqueueTask(new RestorePurchasesTask(Long.valueOf(nonce)));
						break;
					default:
						restoring = false;
						Store.getInstance().notifySynchronizeResult(0);
				}
			}
			else
			{
				// Reply to /restore: 200 reports result 1 and every other status reports 0.
				restoring = false;
				logDebug("httpFinished (synchronize) status code = " + Integer.toString(op.getHttpStatusCode()));
				switch (op.getHttpStatusCode()) {
					case 200:
						Store.getInstance().notifySynchronizeResult(1);
						break;
					default:
						Store.getInstance().notifySynchronizeResult(0);
				}
			}
		}
		else
		{
			// Payment traffic: the payment that owns this operation is found, and unknown
			// operations are ignored.
			Payment purchaseRequest = purchaseTracker.findByToken(op);
			if (purchaseRequest == null) {
				logDebug("httpFinished no payment found for this operation");
				return;
			}
			PaymentState state = purchaseRequest.getState();
			logDebug("httpFinished status code = " + Integer.toString(op.getHttpStatusCode()) + "  state = " + Payment.stateName(state));
			logDebug("httpFinished status = " + Integer.toString(status));
			// A reply after /start moves the payment on: 200 completes it without a store
			// purchase, 201 carries the nonce, 999 ends the process, and every other status is an
			// init error.
			switch (state) {
				case BackendInitSent:
					switch (op.getHttpStatusCode()) {
						case 200:
							purchaseRequest.setState(PaymentState.PaymentComplete);
							break;
						case 201:
							long nonce = 4L; // default nonce when the response has no body
							try {
								if (op.getRawTextData() != null) {
									JSONObject obj = new JSONObject(op.getRawTextData());
									nonce = obj.getLong("nonce");
								}
							} catch (JSONException e) {
								logError("httpFinished JSONObject error", e);
								// A parse failure forces -1, so it takes the same path as a
								// backend that returns -1 as its nonce.
								nonce = -1L;
							}
							if (nonce == -1L) {
								logDebug("httpFinished No valid nonce received");
								purchaseRequest.setState(PaymentState.BackendInitError);
								break;
							}
							purchaseRequest.setNonce(nonce);
							purchaseRequest.setState(PaymentState.BackendInitSuccess);
							break;
						case 400:
							purchaseRequest.setState(PaymentState.BackendInitError);
							break;
						case 406:
							purchaseRequest.setState(PaymentState.BackendInitError);
							break;
						case 409:
							purchaseRequest.setState(PaymentState.BackendInitError);
							break;
						case 500:
							purchaseRequest.setState(PaymentState.BackendInitError);
							break;
						case 999:
							System.exit(0);
							break;
						default:
							purchaseRequest.setState(PaymentState.BackendInitError);
					}
					break;
				// A reply after /bought: 200 is success, 401 is denied, 500 is
				// BackendRegisterBackOffError, and every other status is a register error.
				case BackendRegisterSent:
					switch (op.getHttpStatusCode()) {
						case 200:
							purchaseRequest.setState(PaymentState.BackendRegisterSuccess);
							break;
						case 400:
							purchaseRequest.setState(PaymentState.BackendRegisterError);
							break;
						case 401:
							purchaseRequest.setState(PaymentState.BackendRegisterDenied);
							break;
						case 404:
							purchaseRequest.setState(PaymentState.BackendRegisterError);
							break;
						case 500:
							purchaseRequest.setState(PaymentState.BackendRegisterBackOffError);
							break;
						case 999:
							System.exit(0);
							break;
						default:
							purchaseRequest.setState(PaymentState.BackendRegisterError);
					}
					break;
				// Other states are left as they are, and continueProcessing then dispatches on
				// them unchanged.
				default:
					break;
			}
			this.continueProcessing(purchaseRequest);
		}
	}

	/**
	 * Dispatches on the current state. Each "Sent" state is rewound one step and retried:
	 * BackendInitSent goes to Idle and resends /start, StorePaymentRequestSent relaunches the buy,
	 * and BackendRegisterSent resends /bought. Results reported to Store are 0 for failure, 1 for
	 * a cancelled store payment and 4 for completion.
	 */
	private void continueProcessing(Payment purchaseRequest)
	{
		logError("continueProcessing state = " + Payment.stateName(purchaseRequest.getState()));
		switch (purchaseRequest.getState()) {
			case Idle:
				this.startBackendPayment(purchaseRequest);
				break;
			case BackendInitSent:
				purchaseRequest.setState(PaymentState.Idle);
				this.continueProcessing(purchaseRequest);
				break;
			case BackendInitSuccess:
				this.launchStorePurchase(purchaseRequest);
				break;
			case BackendInitError:
				Store.getInstance().notifyPurchaseResult(purchaseRequest.getProductId(), 0);
				purchaseTracker.removePayment(purchaseRequest);
				break;
			case StorePaymentRequestSent:
				purchaseRequest.setState(PaymentState.BackendInitSuccess);
				this.continueProcessing(purchaseRequest);
				break;
			case StorePaymentSuccess:
				this.reportPurchaseToBackend(purchaseRequest);
				break;
			case StorePaymentError:
				if (purchaseRequest.isCancelled()) {
					Store.getInstance().notifyPurchaseResult(purchaseRequest.getProductId(), 1);
				} else {
					Store.getInstance().notifyPurchaseResult(purchaseRequest.getProductId(), 0);
				}
				purchaseTracker.removePayment(purchaseRequest);
				break;
			case BackendRegisterSent:
				purchaseRequest.setState(PaymentState.StorePaymentSuccess);
				this.continueProcessing(purchaseRequest);
				break;
			// Item type 1 is consumed so it can be bought again, and the consume result does not
			// affect completion.
			case BackendRegisterSuccess:
				if (purchaseRequest.getItemType() == 1)
				{
					consumePurchase(purchaseRequest.getProductId());
				}
				purchaseRequest.setState(PaymentState.PaymentComplete);
				this.continueProcessing(purchaseRequest);
				break;
			// Unlike the other failure states, this one reports result 0 but leaves the payment in
			// the tracker. BackendRegisterBackOffError has no case and reports nothing.
			case BackendRegisterError:
				Store.getInstance().notifyPurchaseResult(purchaseRequest.getProductId(), 0);
				break;
			case BackendRegisterDenied:
				purchaseTracker.removePayment(purchaseRequest);
				Store.getInstance().notifyPurchaseResult(purchaseRequest.getProductId(), 0);
				break;
			// The payment is removed before the notification; falling into default has no further
			// effect.
			case PaymentComplete:
				purchaseTracker.removePayment(purchaseRequest);
				Store.getInstance().notifyPurchaseResult(purchaseRequest.getProductId(), 4);
			default:
				break;
		}
	}

	/**
	 * Each task is removed before it runs, so a task that re-enqueues work, like a BuyItemTask
	 * retry, is not run twice, and nested drains share the same queue.
	 */
	private void drainPendingTasks() {
		StoreTask task = null;
		while ((task = (StoreTask)pendingTasks.peek()) != null) {
			pendingTasks.remove();

			task.run2();
		}
	}

	/**
	 * Each loaded payment re-enters through purchase2 with only its product id and item type; its
	 * stored state, nonce and receipt are not passed on.
	 */
	public void resumePendingPurchases() {
		LogDispatcher.logDebug("PAY", "resumePendingPurchases");
		for (final Payment purchaseRequest : PaymentAdmin.loadPayments()) {
			// restart each stored purchase with the backend
			logError("resuming payment: " + purchaseRequest.toString());
			purchase2(purchaseRequest.getProductId(), purchaseRequest.getItemType());
		}
	}

	/**
	 * The Payment from handleIntSet is dispatched on whatever state it holds, so an Idle one
	 * starts at /start.
	 */
	public void purchase2(final String productId, final int aItemType) {

		LogDispatcher.logDebug("PAY", "purchase(" + productId + ", " + Integer.toString(aItemType) + ")");

		final Payment purchaseRequest = purchaseTracker.handleIntSet(productId, aItemType);

		continueProcessing(purchaseRequest);
	}

	/**
	 * Returns true for RC_REQUEST, even when the data is null, and false otherwise so the caller
	 * can handle other codes. Success needs Activity.RESULT_OK, response 0 and both receipt
	 * strings. A cancel marks the payment cancelled and reports result 1, and other outcomes only
	 * log.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_REQUEST) {
			if (data == null) {
				logInfo("Null data in activity result.");
				return true;
			}
			int responseCode = getResponseCode(data);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			logError(data.toString());
			logError("requestCode: " + Integer.toString(requestCode));
			logError("resultCode: " + Integer.toString(resultCode));
			logError("Purchase data: " + purchaseData);
			logError("Data signature: " + dataSignature);
			logError("Extras: " + data.getExtras());

			if ((resultCode == Activity.RESULT_OK) && (responseCode == RESULT_OK)) {
				logError("Successful resultcode from purchase activity.");
				logError("Purchase data: " + purchaseData);
				logError("Data signature: " + dataSignature);
				logError("Extras: " + data.getExtras());

				if ((purchaseData == null) || (dataSignature == null)) {
					logInfo("BUG: either purchaseData or dataSignature is null.");
					logError("Extras: " + data.getExtras().toString());
				} else {
					Payment purchaseRequest = purchaseTracker.findByProductId(pendingProductId);
					if (purchaseRequest == null) {
						logDebug("StoreService.handleCommand NO Payment found with productId " + pendingProductId);
					} else {
						purchaseRequest.setSignature(dataSignature);
						purchaseRequest.setSignedData(purchaseData);
						purchaseRequest.setState(PaymentState.StorePaymentSuccess);
						continueProcessing(purchaseRequest);
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				logError("Result code was OK but in-app billing response was not OK: " + getResponseMessage(responseCode));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				logError("Purchase canceled - Response: " + getResponseMessage(responseCode));
				Payment purchaseRequest = purchaseTracker.findByProductId(pendingProductId);
				if (purchaseRequest == null) {
					logDebug("unknown productId : " + pendingProductId );
				} else {
					purchaseRequest.setCancelled(true);
					purchaseRequest.setState(PaymentState.StorePaymentError);
					continueProcessing(purchaseRequest);
				}
			} else {
				logInfo("Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + getResponseMessage(responseCode));
			}
			return true;
		}
		return false;
	}

	/**
	 * When unbound, the task waits for onServiceConnected; if no billing service resolves,
	 * bindBillingService returns false, which is ignored, and the task stays queued.
	 */
	private void enqueueTask(StoreTask task) {
		pendingTasks.add(task);
		if (billingService == null)
		{
			bindBillingService();
		}
		else
		{
			drainPendingTasks();
		}
	}

	/**
	 * The bind intent is limited to the store package and is bound only when a matching service
	 * resolves; the boolean reports that outcome.
	 */
	private boolean bindBillingService() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
		{
			bindService(serviceIntent, this, BIND_AUTO_CREATE);
			logError("Billing service available");
			return true;
		}
		logInfo("Billing service unavailable on device.");

		return false;
	}


}
