// Stand-in for the Play in-app billing v3 service interface (IInAppBillingService AIDL). No store
// is contacted. The stand-in service answers as for a user who has paid nothing: billing is
// supported, no purchases are owned, a buy request is answered "user canceled" (1), a consume is
// answered "item not owned" (8). Only a test may record a purchase, with Stub.setPurchaseForTest;
// getPurchases then lists it, getBuyIntent for its sku answers OK (0) with a BUY_INTENT whose
// intent holds what Play's purchase screen returns (RESPONSE_CODE 0, INAPP_PURCHASE_DATA,
// INAPP_DATA_SIGNATURE), and consumePurchase with its purchaseToken answers OK (0) and drops it.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract static class Stub extends Binder implements IInAppBillingService {
        static final int RESULT_OK = 0;
        static final int RESULT_USER_CANCELED = 1;
        static final int RESULT_ITEM_NOT_OWNED = 8;

        /** sku -> { purchase JSON, signature }; filled only by setPurchaseForTest. */
        private static final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();

        /** Gives the local stand-in service, whatever binder the connection handed over. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // Unlike the AIDL-generated Stub, which gives null for a null binder and a proxy
            // otherwise, this always gives a new local service, even for a null binder.
            return new LocalService(binder);
        }

        /**
         * Test hook, the only way to own something: records that the user owns sku, with the
         * purchase JSON (give it "productId" and "purchaseToken") and its signature.
         */
        public static void setPurchaseForTest(String sku, String purchaseJson, String signature) {
            synchronized (purchases) {
                purchases.put(sku, new String[] { purchaseJson, signature });
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class LocalService implements IInAppBillingService {
            private final IBinder binder;

            LocalService(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return RESULT_OK;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle answer = new Bundle();
                String[] purchase;
                synchronized (purchases) {
                    purchase = purchases.get(sku);
                }
                if (purchase == null) {
                    answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                } else {
                    Intent result = new Intent("com.android.vending.billing.PURCHASE")
                            .putExtra("RESPONSE_CODE", RESULT_OK)
                            .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                            .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
                    answer.putInt("RESPONSE_CODE", RESULT_OK);
                    answer.putParcelable("BUY_INTENT",
                            PendingIntent.getActivity(ActivityThread.currentApplication(), 0, result,
                                    PendingIntent.FLAG_CANCEL_CURRENT));
                }
                return answer;
            }

            /** All recorded purchases on one page, listed for "inapp"; "subs" lists none. */
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                if ("inapp".equals(type)) {
                    synchronized (purchases) {
                        for (Map.Entry<String, String[]> entry : purchases.entrySet()) {
                            skus.add(entry.getKey());
                            data.add(entry.getValue()[0]);
                            signatures.add(entry.getValue()[1]);
                        }
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (purchases) {
                    for (Map.Entry<String, String[]> entry : purchases.entrySet()) {
                        if (purchaseToken != null && purchaseToken.equals(tokenOf(entry.getValue()[0]))) {
                            purchases.remove(entry.getKey());
                            return RESULT_OK;
                        }
                    }
                }
                return RESULT_ITEM_NOT_OWNED;
            }

            private static String tokenOf(String purchaseJson) {
                try {
                    return new JSONObject(purchaseJson).optString("purchaseToken", null);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
    }
}
