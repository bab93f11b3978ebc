/*
 * Keeps the in-memory list of Payment records for a StoreService and mirrors it to a stored Lua
 * table named "payments". The constructor loads that table into the list, handleIntSet finds or
 * adds a record by product id, and removePayment and persist write the whole list back. Two static
 * readers, loadPayments and pendingProductIds, read the stored table directly and never touch an
 * instance list. persist writes each entry as the table from Payment.toBundle, and the loaders
 * rebuild entries with the Payment constructor.
 */
package com.jallador.m2active.client.payment;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.b.errors.ScriptException;
import com.jallador.m2active.client.b.errors.SignatureException;
import com.jallador.m2active.client.b.errors.UsageException;
import com.jallador.m2active.client.bridge.FileStorage;
import com.jallador.m2active.client.http.HttpOperation;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Owns the payments list, which callers change through handleIntSet and removePayment;
 * handleIntSet does not call persist itself, while removePayment writes to storage at once.
 */
class PaymentAdmin {
  private ArrayList<Payment> payments = new ArrayList<Payment>();
  private StoreService store = null;

/**
 * Sends debug text through the owning StoreService, so store must already be set; the constructor
 * assigns it before the loading code calls this.
 */
public void lookupSpecial(String paramString) {
    store.logDebug(paramString);
}


PaymentAdmin(StoreService paramStoreService) {
    // Assigned first because lookupSpecial, used while loading below, logs through it.
    this.store = paramStoreService;


    // If storage is unavailable the list stays empty and only an error is logged.
    FileStorage localPersistenceManager = FileStorage.getInstance();
    if (localPersistenceManager == null) {
      LogDispatcher.logError("PAY", "PaymentAdmin  getPersistenceManager() FAILED");
    } else {
      try {
        if (false)
          throw (ScriptException) null;
        if (false)
          throw (UsageException) null;

        if (localPersistenceManager.fileExists("payments")) { // read all payments
          LogDispatcher.logDebug("PAY", "reading persisted payments");



          LuaTable localLuaTable1 = localPersistenceManager.readFile("payments");
          // Entries are read one at a time so one malformed entry is skipped without losing the
          // rest: a value that is not a LuaTable raises ClassCastException, which is logged with
          // its key before the loop moves on.
          for (Object localObject : localLuaTable1.keys())
          {

            try
            {
              LuaTable localLuaTable2 = (LuaTable)localLuaTable1.rawget(localObject);

              // Passing this makes the admin the payment's owner, unlike loadPayments, which
              // passes null.
              Payment localPayment = new Payment(this, localLuaTable2);

              lookupSpecial( "PaymentAdmin READ TABLE  productId = " + localPayment.getProductId() + " itemType = " + Integer.toString(localPayment.getItemType()) + " state  = " + Payment.stateName(localPayment.getState()) + " nonce = " + localPayment.getNonce() + " requestId =" + localPayment.getRequestId());
              this.payments.add(localPayment);
            }
            catch (ClassCastException localClassCastException)
            {
              LogDispatcher.logError("PAY", "PaymentAdmin ClassCastException  key = " + localObject, localClassCastException);
            }
          }
        }
        else {
          LogDispatcher.logDebug("PAY", "no persisted payments found");
        }
      }
      catch (ScriptException localDataStoreUnavailableException)
      {
        LogDispatcher.logError("PAY", "PaymentAdmin  DataStoreUnavailableException", localDataStoreUnavailableException);
      }
      catch (UsageException localDataNotFoundException)
      {
        LogDispatcher.logError("PAY", "PaymentAdmin  DataNotFoundException", localDataNotFoundException);
      }
    }
}


/**
 * Builds a separate list straight from storage, for use without a PaymentAdmin instance; its
 * payments get a null admin, and the list is empty when storage is missing or no payments table
 * exists.
 */
public static ArrayList<Payment> loadPayments()
  {
    ArrayList localArrayList = new ArrayList();


    FileStorage localPersistenceManager = FileStorage.getInstance();
    if (localPersistenceManager == null) {
      LogDispatcher.logError("PAY", "PaymentAdmin  getPersistenceManager() FAILED");
    } else {
      try {
        if (false)
          throw (ScriptException) null;
        if (false)
          throw (UsageException) null;

        if (localPersistenceManager.fileExists("payments")) {
          LuaTable localLuaTable1 = localPersistenceManager.readFile("payments");
          for (Object localObject : localLuaTable1.keys())
          {

            try
            {
              LuaTable localLuaTable2 = (LuaTable)localLuaTable1.rawget(localObject);
              Payment localPayment = new Payment(null, localLuaTable2);
              localArrayList.add(localPayment);
            }
            catch (ClassCastException localClassCastException)
            {
              LogDispatcher.logError("PAY", "PaymentAdmin ClassCastException  key = " + localObject, localClassCastException);
            }

          }
        }

      }
      catch (ScriptException localDataStoreUnavailableException)
      {
        LogDispatcher.logError("PAY", "PaymentAdmin  DataStoreUnavailableException", localDataStoreUnavailableException);
      }
      catch (UsageException localDataNotFoundException)
      {
        LogDispatcher.logError("PAY", "PaymentAdmin  DataNotFoundException", localDataNotFoundException);
      }

    }


    return localArrayList;
  }



  
 /**
  * Returns the product ids of the stored entries as a Lua array keyed 1, 2, 3 in the order keys()
  * yields them; for example, two stored entries give {1 = firstId, 2 = secondId}. It reads the
  * productId field of each raw table without building Payment objects, and returns an empty table
  * when storage or the file is absent.
  */
 public static LuaTable pendingProductIds()  {
    LuaTable localLuaTable1 = new LuaTableImpl();

    FileStorage localPersistenceManager = FileStorage.getInstance();
    if (localPersistenceManager == null) {
      LogDispatcher.logError("PAY", "PaymentAdmin.pendingProductIds()  getPersistenceManager FAILED");

    } else {
      try {
        if (false)
          throw (ScriptException) null;
        if (false)
          throw (UsageException) null;

        if (localPersistenceManager.fileExists("payments")) {
          LuaTable localLuaTable2 = localPersistenceManager.readFile("payments");



          int i = 1;

          for (Object localObject2 : localLuaTable2.keys())
          {
            LuaTable localLuaTable3 = (LuaTable)localLuaTable2.rawget(localObject2);
            String str = (String)localLuaTable3.rawget("productId");
            // Keys are Doubles because Lua numbers are doubles; i counts up from 1 so scripts can
            // walk the result as a sequence.
            localLuaTable1.rawset(new Double(i), str);
            i++;
          }

        }

      }
      catch (ScriptException localDataStoreUnavailableException)
      {
        LogDispatcher.logError("PAY", "PaymentAdmin.pendingProductIds() DataStoreUnavailableException", localDataStoreUnavailableException);
      }
      catch (UsageException localDataNotFoundException)
      {
        LogDispatcher.logError("PAY", "PaymentAdmin.pendingProductIds() DataNotFoundException", localDataNotFoundException);
      }
    }

    return localLuaTable1;
  }

  /**
   * Returns the existing payment for the product id, or creates and adds one with the given item
   * type; for an existing payment the int argument is not used. A payment found in
   * BackendRegisterError is moved back to StorePaymentSuccess. Nothing is written to storage here.
   */
  public Payment handleIntSet(String paramString, int paramInt)
  {
    Payment localPayment = findByProductId(paramString);
    if (localPayment == null)
    {
      localPayment = new Payment(this, paramString, paramInt);
      this.payments.add(localPayment);
    }

	 
    if (localPayment.getState() == PaymentState.BackendRegisterError)
    {
      localPayment.setState(PaymentState.StorePaymentSuccess);
    }

      return localPayment;
  }





  public void removePayment(Payment paramPayment)
  {
      LogDispatcher.logDebug("PAY", "removePayment: " + paramPayment.getProductId());
      // ArrayList.remove drops only the first element equal to the argument; if none matches the
      // list is unchanged, yet the file is still rewritten below.
      this.payments.remove(paramPayment);

       persist();


  }

  /**
   * Rebuilds the stored table from scratch, so each write replaces what was stored rather than
   * merging with it. Payments are keyed 1.0, 2.0 and so on in list order; with three payments the
   * keys run from 1.0 to 3.0, and payments removed from the list drop out of the file.
   */
  public void persist() {
    LogDispatcher.logDebug("PAY", "persisting payments");


    LuaTable localLuaTable = new LuaTableImpl();
    double k = 1.0D;
    for (Payment localPayment : this.payments) {


    	lookupSpecial ("PaymentAdmin.persist():  " + localPayment.toString());

      // k++ hands the current value to the key and then advances it, so the first payment goes
      // under 1.0.
      localLuaTable.rawset(Double.valueOf(k++), localPayment.toBundle());
    }

    FileStorage localPersistenceManager = FileStorage.getInstance();
    if (localPersistenceManager == null) {
      LogDispatcher.logError("PAY", "PaymentAdmin.persist()  getPersistenceManager() FAILED");
    }
    else {
      try {
        if (false)
          throw (ScriptException) null;
        if (false)
          throw (SignatureException) null;

        localPersistenceManager.writeFile("payments", localLuaTable);
      }
      catch (ScriptException localDataStoreUnavailableException)
      {
          LogDispatcher.logError("PAY", "PaymentAdmin.persist() DataStoreUnavailableException", localDataStoreUnavailableException);
      }
      catch (SignatureException localDataStoreFullException)
      {
          LogDispatcher.logError("PAY", "PaymentAdmin.persist() DataStoreFullException", localDataStoreFullException);
      }
    }
  }


  /**
   * Linear scan that returns the first payment whose product id equals the argument, or null for a
   * null argument or no match.
   */
  public Payment findByProductId(String paramString)
  {
	  if(paramString != null) {
		  Iterator localIterator = this.payments.iterator();
		  while (localIterator.hasNext())
		  {
		      Payment localPayment = (Payment)localIterator.next();
		    
		      	if (localPayment.getProductId().equals(paramString))
		      		return localPayment;
		  }
	   }
    return null;
  }


  /**
   * Matches by reference identity of the payment's owner, not by equals, so only the exact
   * HttpOperation instance finds its payment.
   */
  public Payment findByToken(HttpOperation paramHttpOperation)
  {
	  if(paramHttpOperation != null) {
		  Iterator localIterator = this.payments.iterator();
		  while (localIterator.hasNext())
		  {
		      Payment localPayment = (Payment)localIterator.next();
		    
		      	if (localPayment.getOwner() == paramHttpOperation)
		      		return localPayment;
		  }
	   }
    return null;
  }
}
