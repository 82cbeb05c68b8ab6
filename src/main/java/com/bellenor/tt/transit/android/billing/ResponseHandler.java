/*
 * A static single slot holds the current observer, and the billing service's answers are forwarded
 * to that observer's post methods. All methods lock the class, so a register or unregister cannot
 * land between the null check and the post.
 */
package com.bellenor.tt.transit.android.billing;

/**
 * Hands the answers of BillingService to the registered PurchaseObserver; answers that come while
 * none is registered are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver purchaseObserver;
	
	public static synchronized void register(PurchaseObserver observer) {
		purchaseObserver = observer;
	}
	
	/**
	 * Clears the slot only if this observer is still the registered one, so an older observer
	 * leaving does not drop a newer one.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (purchaseObserver == observer) purchaseObserver = null;
	}
	
	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (purchaseObserver != null) purchaseObserver.postBillingSupported(supported);
	}
	
	static synchronized void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (purchaseObserver != null) purchaseObserver.postRequestPurchaseResponse(request, responseCode);
	}
	
	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (purchaseObserver != null) purchaseObserver.postRestoreTransactionsResponse(request, responseCode);
	}
}
