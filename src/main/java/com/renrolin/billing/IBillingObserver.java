/*
 * Callbacks that a billing controller calls to report billing and subscription support,
 * transaction changes and restores, failures, product details and expiry.
 */
package com.renrolin.billing;

import com.renrolin.billing.model.Transaction;

/**
 * Callbacks of the billing controller.
 */
public interface IBillingObserver {

	void onBillingChecked(boolean supported);

	void onSubscriptionChecked(boolean supported);

	void onPurchaseStateChanged(Transaction transaction);

	void onTransactionsRestored(Transaction transaction);

	void onPurchaseFailed();

	void onProductInformation(String type, String itemId, String price, String title, String description);

	/**
	 * Carries no data, only the fact of expiry.
	 */
	void onSubscriptionExpired();
}
