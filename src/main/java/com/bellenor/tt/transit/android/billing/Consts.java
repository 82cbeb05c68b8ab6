package com.bellenor.tt.transit.android.billing;

/**
 * Names and codes of the market's in-app billing service.
 */
public class Consts {
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	public enum ResponseCode {
		RESULT_OK,
		RESULT_BILLING_UNAVAILABLE
	}

	/**
	 * The purchase state of an order, numbered as in the orders of a licence.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * An unknown number counts as canceled.
		 */
		public static PurchaseState valueOf(int index) {
			final PurchaseState[] values = values();
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}
}
