/*
 * Abstract receiver of billing answers. ResponseHandler calls the package-private post methods on
 * whatever thread delivers an answer. Each post method wraps the matching abstract callback in a
 * Runnable queued on the handler, so subclasses get their callbacks on the handler's thread, in
 * the order they were posted.
 */
package com.bellenor.tt.transit.android.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the answers of BillingService on the thread of the given handler, once registered
 * with ResponseHandler.
 */
public abstract class PurchaseObserver {
	/**
	 * Every callback is queued here, so the handler's looper decides which thread runs it.
	 */
	private final Handler handler;
	
	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}
	
	public abstract void onBillingSupported(boolean supported);
	public abstract void onPurchaseStateChange();
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
	
	void postBillingSupported(final boolean supported) {
		handler.post(new Runnable() {
			public void run() { onBillingSupported(supported); }
		});
	}
	
	void postRequestPurchaseResponse(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		handler.post(new Runnable() {
			public void run() { onRequestPurchaseResponse(request, responseCode); }
		});
	}
	
	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		handler.post(new Runnable() {
			public void run() { onRestoreTransactionsResponse(request, responseCode); }
		});
	}
}
