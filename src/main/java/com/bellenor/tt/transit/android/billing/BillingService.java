package com.bellenor.tt.transit.android.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The client of the market's in-app billing service. Each request binds the service first and
 * returns false when it cannot be bound. The service of this old protocol no longer sells: every
 * request that reaches it is answered RESULT_BILLING_UNAVAILABLE, so nothing is bought or restored.
 */
public class BillingService implements ServiceConnection {
	
	public class RequestPurchase {
	}
	
	public class RestoreTransactions {
	}
	
	private Context context;
	private boolean bound = false;
	/**
	 * Requests waiting for the connection; null stands for the billing-supported check.
	 */
	private final List<Object> pendingRequests = new ArrayList<Object>();
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * The answer comes later through PurchaseObserver.onBillingSupported.
	 */
	public boolean checkBillingSupported() {
		return sendRequest(null);
	}
	
	public boolean requestPurchase(String productId, String developerPayload) {
		return sendRequest(new RequestPurchase());
	}
	
	public boolean restoreTransactions() {
		return sendRequest(new RestoreTransactions());
	}
	
	public void unbind() {
		if (bound) {
			context.unbindService(this);
			bound = false;
		}
	}
	
	private boolean sendRequest(Object request) {
		if (!bound) {
			final Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending");
			bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!bound) return false;
		}
		pendingRequests.add(request);
		return true;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		for (Object request : pendingRequests) {
			if (request == null) ResponseHandler.checkBillingSupportedResponse(false);
			else if (request instanceof RequestPurchase) ResponseHandler.responseCodeReceived((RequestPurchase)request, Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
			else ResponseHandler.responseCodeReceived((RestoreTransactions)request, Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		}
		pendingRequests.clear();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		bound = false;
	}
}
