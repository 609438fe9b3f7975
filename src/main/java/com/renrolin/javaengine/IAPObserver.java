/*
 * Turns billing callbacks into game events. On a purchase state change or on product information,
 * it copies the callback's values into an EventUserData parameter map and posts it through the
 * GameEventHandler singleton under one of the event-name constants. The other callbacks have empty
 * bodies and post nothing.
 */
package com.renrolin.javaengine;

import com.renrolin.billing.IBillingObserver;
import com.renrolin.billing.model.Transaction;

public class IAPObserver implements IBillingObserver {

	/**
	 * Event names passed to GameEventHandler.postEvent, together with the parameter map built for
	 * each callback.
	 */
	public static final String Event_ProductInformation = "ProductInformation";
	public static final String Event_PurchaseSuccess = "PurchaseSuccess";
	public static final String Event_PurchaseFailed = "PurchaseFailed";
	public static final String Event_PurchaseCanceled = "PurchaseCanceled";
	
	@Override
	public void onBillingChecked(boolean supported) {
	}

	@Override
	public void onSubscriptionChecked(boolean supported) {
	}

	@Override
	public void onPurchaseStateChanged(Transaction transaction) {
		EventUserData purchaseInfo = new EventUserData();
		purchaseInfo.Params.put("_productId", transaction.mSku);
		// Both _transactionId and _orderId carry mOrderId, so a listener reading either key gets
		// the same value.
		purchaseInfo.Params.put("_transactionId", transaction.mOrderId);
		purchaseInfo.Params.put("_orderId", transaction.mOrderId);
		purchaseInfo.Params.put("_signedData", transaction.mSignedData);
		purchaseInfo.Params.put("_signature", transaction.mSignature);

		// The purchase state is held as an int and compared with enum ordinals. PURCHASED and
		// ALREADY_PURCHASED both count as success, and any other state value is posted as
		// PurchaseFailed with the same parameters.
		if (transaction.mPurchaseState == Transaction.PurchaseState.PURCHASED.ordinal()
				|| transaction.mPurchaseState == Transaction.PurchaseState.ALREADY_PURCHASED.ordinal())
			GameEventHandler.getInstance().postEvent(Event_PurchaseSuccess, purchaseInfo);
		else
			GameEventHandler.getInstance().postEvent(Event_PurchaseFailed, purchaseInfo);
	}

	@Override
	public void onTransactionsRestored(Transaction transaction) {
	}

	@Override
	public void onPurchaseFailed() {
	}
	
	@Override
	public void onProductInformation(String type, String itemId,
			String price, String title, String description) {
		EventUserData productInfo = new EventUserData();
		// Each callback argument goes under its own underscore-prefixed key, one to one, and may
		// be null if the caller passed null.
		productInfo.Params.put("_type", type);
		productInfo.Params.put("_itemId", itemId);
		productInfo.Params.put("_price", price);
		productInfo.Params.put("_title", title);
		productInfo.Params.put("_description", description);
		GameEventHandler.getInstance().postEvent(Event_ProductInformation, productInfo);
	}

	@Override
	public void onSubscriptionExpired() {
	}

}
