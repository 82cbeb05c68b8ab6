/*
 * Stores license payloads, each a JSON text with its signature, in a private file and turns a
 * payload into its nonce and list of orders. readLicenses loads every stored pair, addLicense
 * reads them and rewrites the file with the new pair appended, and deleteLicensesFile removes the
 * file. All three static methods are synchronized on the class. createLicenseParsed parses the
 * stored text on demand, so the saved form stays exactly as received.
 */
package com.bellenor.tt.transit.android.billing;

import android.content.Context;
import android.util.Log;

import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensesDb {
  private static final String FILE_NAME = "Licenses.obj";
  
  private static final String TAG = "LicensesDb";

  /**
   * One entry of the payload's "orders" array. notificationId and developerPayload may be null,
   * and orderId is empty when the key is absent.
   */
  public static class Order
  {
    private final String notificationId;
    private final String orderId;
    private final String packageName;
    private final String productId;
    private final String developerPayload;
    private final long purchaseTime;
    private final Consts.PurchaseState purchaseState;
    
    public Order(String notificationId, String orderId, String packageName, String productId, String developerPayload,
        long purchaseTime, Consts.PurchaseState purchaseState)
    {
      this.notificationId = notificationId;
      this.orderId = orderId;
      this.packageName = packageName;
      this.productId = productId;
      this.developerPayload = developerPayload;
      this.purchaseTime = purchaseTime;
      this.purchaseState = purchaseState;
    }
    
    public String getNotificationId() { return notificationId; }
    public String getOrderId() { return orderId; }
    public String getPackageName() { return packageName; }
    public String getProductId() { return productId; }
    public String getDeveloperPayload() { return developerPayload; }
    public long getPurchaseTime() { return purchaseTime; }
    public Consts.PurchaseState getPurchaseState() { return purchaseState; }
  } 
  
  public static class LicenseParsed {
    private final License license;
    private final long nonce;
    private final ImmutableList<Order> orders;
    
    public LicenseParsed(License license, long nonce, ImmutableList<Order> orders)
    {
      this.license = license;
      this.nonce = nonce;
      this.orders = orders;
    }
    
    public License getLicense() { return license; }
    public long getNonce() { return nonce; }
    public ImmutableList<Order> getOrders() { return orders; }
  }
  
  public static class License extends ApiBase.ApiObject
  {
    private final String license;
    private final String signature;
    
    public License(String license, String signature)
    {
      this.license = license;
      this.signature = signature;
    }
    
    public License(ApiDataIO.ApiDataInput dataInput)
    {
      license = dataInput.readString();
      signature = dataInput.readString();
    }
    
    public String getLicense() { return license; }
    public String getSignature() { return signature; }
    
    /**
     * Returns null when the text is not a JSON object or when any order lacks purchaseState,
     * productId, packageName or purchaseTime. A missing "orders" array gives an empty list, and a
     * missing nonce gives 0 from optLong.
     */
    public LicenseParsed createLicenseParsed()
    {
      long nonce;
      JSONArray jTransactionsArray;
      int numTransactions = 0;
      try {
        JSONObject jObject = new JSONObject(license);
        
        nonce = jObject.optLong("nonce");
        jTransactionsArray = jObject.optJSONArray("orders");
        
        if (jTransactionsArray != null) numTransactions = jTransactionsArray.length();
      } catch (JSONException e) {
        return null;
      }
        
      try {
        ImmutableList.Builder<Order> orders = new ImmutableList.Builder<Order>();
        Order order;
        
        // Parse each transaction.
        for (int i = 0; i < numTransactions; i++) {
             JSONObject jElement = jTransactionsArray.getJSONObject(i);
             int response = jElement.getInt("purchaseState");
             Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
             String productId = jElement.getString("productId");
             String packageName = jElement.getString("packageName");
             long purchaseTime = jElement.getLong("purchaseTime");
             // Only these three keys are optional, and each gets its own default: empty string,
             // null when absent, and null.
             String orderId = jElement.optString("orderId", "");
             String notifyId = null;
             if (jElement.has("notificationId")) {
                 notifyId = jElement.getString("notificationId");
             }
             String developerPayload = jElement.optString("developerPayload", null);

             order = new Order(notifyId, orderId, packageName, productId, developerPayload, purchaseTime, purchaseState);         
             orders.add(order);
        }
        
        // Orders keep their array order. A single bad order jumps to the catch below and discards
        // the whole result.
        return new LicenseParsed(this, nonce, orders.build());
        
      } catch (JSONException e) {
        Log.e(TAG, "JSON exception: ", e);
        return null;
      }
    }
    
    @Override
    public void save(ApiDataIO.ApiDataOutput o, int order)
    {
      o.write(license);
      o.write(signature);
    }
  }
 
  public static synchronized License[] readLicenses(Context context)
  {
  	License[] result;
  	try
  	{
  		ApiDataIO.ApiDataInputStreamWrp dis = new ApiDataIO.ApiDataInputStreamWrp(new DataInputStream(new BufferedInputStream(
  				context.openFileInput(FILE_NAME), 10000)));
  		
  		// Files newer than version 2 are deleted and treated as absent.
  		if (dis.getDataVersion() <= 2)           		
  		{
  			result = new License[dis.readInt()];
  			for (int i = 0; i < result.length; i++)
  				result[i] = new License(dis);
  			dis.close();
  		}
  		else
  		{
  			dis.close();
  			context.deleteFile(FILE_NAME);
  			result = null;
  		}
      		
  	} catch (FileNotFoundException e)
  	{
  		//ok
  		result = null;
  	} catch (Exception e)
  	{
  		Log.e("transit", "LicensesDb(context)", e);
  		result = null;
  	}
  	
		return result;
  }
  
  public static synchronized void addLicense(Context context, License license)
	{
		License[] result = readLicenses(context);
		// An unreadable or missing file counts as empty, so it is replaced by a file holding only
		// the new license.
		if (null == result) result = new License[0];
						
		try
      {
      	ApiDataIO.ApiDataOutputStreamWrp dos = new ApiDataIO.ApiDataOutputStreamWrp(new DataOutputStream(
      			context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)));
      	
      	// The count includes the appended license. There is no duplicate check, so adding the same
      	// license twice stores it twice.
      	dos.write(result.length + 1);
      	for (License l : result) l.save(dos);
      	license.save(dos);
      	 
      	dos.close();          	
      } catch (Exception e)
      {
      	throw new RuntimeException();
      } 		
	}
  
  /**
   * After this, readLicenses returns null through the FileNotFoundException branch until
   * addLicense writes again.
   */
  public static synchronized void deleteLicensesFile(Context context)
  {
  	context.deleteFile(FILE_NAME);
  }
}
