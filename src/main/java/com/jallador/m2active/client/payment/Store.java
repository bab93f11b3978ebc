/*
 * Exposes a Store module to Lua scripts with four functions and numeric constants, and relays
 * billing results back to script listeners. init must run first: it registers the functions and
 * constants and creates the single instance that getInstance returns. The purchase,
 * resumePendingPurchases and synchronize functions store the script's listener table in a static
 * field, create the StoreService on first use, and start the billing call. Results come back later
 * through notifyPurchaseResult and notifySynchronizeResult, which post events to whichever
 * listener was stored last.
 */
package com.jallador.m2active.client.payment;

import android.app.Activity;
import android.content.Context;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.ScriptModule;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

public class Store extends ScriptModule {
  private static volatile Store instance = null;
  private static StoreService billingManager = null;
  /**
   * Replaced on every purchase or resumePendingPurchases call, so results go to the most recent
   * listener only.
   */
  private static LuaTable purchaseListener = null;
  private static LuaTable synchronizeDelegate = null;

  public static void init() {
    registerClass("Store", Store.class);
    defineFunction("pendingPurchases", new PendingPurchasesFunction());
    defineFunction("resumePendingPurchases", new ResumePendingPurchasesFunction());
    defineFunction("purchase", new PurchaseFunction());
    defineFunction("synchronize", new SynchronizeFunction());

    // Result codes reach listeners as Doubles, since script numbers are doubles; purchase codes
    // and sync codes each start at 0.
    defineValue("PURCHASE_ERROR", new Double(0.0D));
    defineValue("PURCHASE_CANCELLED", new Double(1.0D));
    defineValue("PURCHASE_PENDING", new Double(2.0D));
    defineValue("PURCHASE_DENIED", new Double(3.0D));
    defineValue("PURCHASE_OK", new Double(4.0D));

    defineValue("SYNC_ERROR", new Double(0.0D));
    defineValue("SYNC_OK", new Double(1.0D));

    // Item type values 0 to 2 are the only ones PurchaseFunction accepts.
    defineValue("SUBSCRIPTION", Double.valueOf(0.0D));
    defineValue("CONSUMABLE", Double.valueOf(1.0D));
    defineValue("NONCONSUMABLE", Double.valueOf(2.0D));

    instance = new Store();

    finishClassValue((Object) instance);
  }

  public static Store getInstance() {
    return instance;
  }
  protected Store() {
  }
  public static StoreService getBillingManager() {
    return billingManager;
  }

  @Override
  protected String getModuleName()
  {
    return "Store";
  }

  public void notifyPurchaseResult(String paramString, int paramInt)
  {
    // Both arguments reach the script as Lua values, the int wrapped as a Double; the event goes
    // to the listener stored by the latest purchase or resumePendingPurchases call.
    postScriptEventArgs(purchaseListener, "purchaseResult", new Object[] { paramString, new Double(paramInt) });
  }

  public void notifySynchronizeResult(int paramInt)
  {
    postScriptEventArgs(synchronizeDelegate, "synchronizeResult", new Object[] { new Double(paramInt) });
  }

  /**
   * Creates the StoreService at most once and binds it to the running M2ActiveClient, which serves
   * as both Context and Activity.
   */
  private static void ensureBillingManager() {
    if (billingManager == null) {
      billingManager = new StoreService();
      M2ActiveClient localM2ActiveClient = M2ActiveClient.getInstance();
      billingManager.setContext((Context) localM2ActiveClient);
      billingManager.setActivity((Activity) localM2ActiveClient);
    }
  }

  private static class SynchronizeFunction
    implements JavaFunction
  {
    @Override
    public int call(LuaCallFrame paramArguments, int paramInt)
    {
      // Only the delegate is accepted; the result arrives later through notifySynchronizeResult.
      if (paramInt != 1) {
        throw new RuntimeException("Incorrect number of arguments, expecting: delegate");
      }

      Store.synchronizeDelegate = (LuaTable)paramArguments.get(0);

      Store.ensureBillingManager();
      Store.billingManager.beginRestore();

      // Returns 0 because nothing is pushed back to the script.
      return 0;
    }
  }

  private static class PurchaseFunction implements JavaFunction {
    @Override
    public int call(LuaCallFrame paramArguments, int paramInt) {
      if ((paramInt != 2) && (paramInt != 3)) {
        throw new RuntimeException("Incorrect number of arguments, expecting: productid, [,item_type], delegate");
      }
      // Defaults to 2, NONCONSUMABLE, when item_type is omitted. With purchase(id,
      // Store.CONSUMABLE, listener) there are three arguments, so i becomes 1 and the listener is
      // read from slot 2; with purchase(id, listener) the listener sits in slot 1 and i stays 2.
      int i = 2;

      String str = (String)paramArguments.get(0);
      if (paramInt == 2) {
        Store.purchaseListener = (LuaTable)paramArguments.get(1);
      } else {
        // The double is truncated to int before the range check, so 1.5 is taken as 1.
        i = (int)((Double)paramArguments.get(1)).doubleValue();
        if ((i != 0) && (i != 1) && (i != 2)) {
          throw new RuntimeException("The argument item_type of the purchase function can only be Store.SUBSCRIPTION, Store.CONSUMABLE or Store.NONCONSUMABLE");
        }

        Store.purchaseListener = (LuaTable)paramArguments.get(2);
      }

      Store.ensureBillingManager();
      Store.billingManager.purchase2(str, i);

      return 0;
    }
  }

  private static class ResumePendingPurchasesFunction implements JavaFunction {
    @Override
    public int call(LuaCallFrame paramArguments, int paramInt) {
      if (paramInt != 1) {
        throw new RuntimeException("Incorrect number of arguments, expecting: listener");
      }

      Store.purchaseListener = (LuaTable)paramArguments.get(0);

      Store.ensureBillingManager();
      Store.billingManager.resumePendingPurchases();

      return 0;
    }
  }

  private static class PendingPurchasesFunction implements JavaFunction {
    @Override
    public int call(LuaCallFrame paramArguments, int paramInt) {
      if (paramInt != 0) {
        throw new RuntimeException("Incorrect number of arguments, expecting no arguments");
      }

      // Pushes one table of product ids read from storage, not from any PaymentAdmin's in-memory
      // list, and returns 1 for that single result.
      paramArguments.push(PaymentAdmin.pendingProductIds());

      return 1;
    }
  }
}
