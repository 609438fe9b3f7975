/*
 * Holds one billing transaction parsed from a signed JSON string. The static parse method reads
 * the JSON keys named by the constants into the public fields and keeps the raw JSON and its
 * signature alongside them. The constructors fill the same fields directly, and clone rebuilds a
 * copy through the ten-argument constructor. Equality covers every field, while sorting and
 * toString use only the order id.
 */
package com.renrolin.billing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a transaction, either purchase or refund
 */
public class Transaction implements Comparable {
	/**
	 * JSON keys read by parse; both token and purchaseToken are tried for the same field.
	 */
	static final String ORDER_ID = "orderId";
	static final String PACKAGE_NAME = "packageName";
	static final String PRODUCT_ID = "productId";
	static final String PURCHASE_TIME = "purchaseTime";
	static final String PURCHASE_STATE = "purchaseState";
	static final String DEVELOPER_PAYLOAD = "developerPayload";
	static final String TOKEN = "token";
	static final String PURCHASE_TOKEN = "purchaseToken";

	/**
	 * The int mapping in valueOf follows declaration order, so reordering or inserting constants
	 * changes how stored states decode: 0 gives PURCHASED, 2 gives REFUNDED, 6 gives WAITING.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELLED,
		REFUNDED,
		EXPIRED,
		FAILED,
		ALREADY_PURCHASED,
		WAITING;

		// Out-of-range indices map to CANCELLED.
		public static PurchaseState valueOf(int purchaseState) {
			PurchaseState[] values = PurchaseState.values();
			if (purchaseState < 0 || purchaseState >= values.length) {
				return CANCELLED;
			}
			return values[purchaseState];
		}		
	}

	/**
	 * Throws JSONException when signedData is not a JSON object. Missing keys do not fail:
	 * optString gives an empty string and optLong or optInt give 0, so an absent purchaseState
	 * reads as PURCHASED.
	 */
	public static Transaction parse(String type, String signedData, String signature) throws JSONException {
		Transaction t = new Transaction();
		t.mItemType = type;
		t.mSignedData = signedData;
		JSONObject o = new JSONObject(t.mSignedData);
		t.mOrderId = o.optString(ORDER_ID);
		t.mPackageName = o.optString(PACKAGE_NAME);
		t.mSku = o.optString(PRODUCT_ID);
		t.mPurchaseTime = o.optLong(PURCHASE_TIME);
		t.mPurchaseState = o.optInt(PURCHASE_STATE);
		t.mDeveloperPayload = o.optString(DEVELOPER_PAYLOAD);
		// Prefers token and falls back to purchaseToken, then to an empty string when neither key
		// exists.
		t.mToken = o.optString(TOKEN, o.optString(PURCHASE_TOKEN));
		t.mSignature = signature;
		return t;
	}

	public String mToken;

	public long mPurchaseTime;
	public int mPurchaseState;
	public String mDeveloperPayload;
	public String mItemType;
	public String mOrderId;
	public String mPackageName;
	public String mSku;
	public String mSignedData;
	public String mSignature;
	
	public Transaction() {
	}

	/**
	 * Leaves mSignedData and mSignature null.
	 */
	public Transaction(String purchaseItemType, String orderId,
			String packageName, String productId, long purchaseTime,
			int purchaseState, String developerPayload, String token,
			String originalJson) {
		mItemType = purchaseItemType;
		mOrderId = orderId;
		mPackageName = packageName;
		mSku = productId;
		mPurchaseTime = purchaseTime;
		mPurchaseState = purchaseState;
		mDeveloperPayload = developerPayload;
		mToken = token;
	}

	public Transaction(String purchaseItemType, String orderId,
			String packageName, String productId, long purchaseTime,
			int purchaseState, String developerPayload, String token,
			String signature, String json) {
		// Reuses the nine-argument constructor, then fills in the raw JSON and the signature.
		this(purchaseItemType, orderId, packageName, productId, purchaseTime,
				purchaseState, developerPayload, token, json);
		mSignedData = json;
		mSignature = signature;
	}

	@Override
	public Transaction clone() {
		// Copies all nine fields through the constructor rather than Object.clone; the strings are
		// shared, not duplicated.
		return new Transaction(mItemType, mOrderId, mPackageName, mSku,
				mPurchaseTime, mPurchaseState, mDeveloperPayload, mToken,
				mSignature, mSignedData);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Transaction other = (Transaction) obj;
		// Each pair of fields matches when both are null or both are equal; the first mismatch
		// returns false.
		if (mDeveloperPayload == null) {
			if (other.mDeveloperPayload != null)
				return false;
		} else if (!mDeveloperPayload.equals(other.mDeveloperPayload))
			return false;
		if (mToken == null) {
			if (other.mToken != null)
				return false;
		} else if (!mToken.equals(other.mToken))
			return false;
		if (mItemType == null) {
			if (other.mItemType != null)
				return false;
		} else if (!mItemType.equals(other.mItemType))
			return false;
		if (mOrderId == null) {
			if (other.mOrderId != null)
				return false;
		} else if (!mOrderId.equals(other.mOrderId))
			return false;
		if (mPackageName == null) {
			if (other.mPackageName != null)
				return false;
		} else if (!mPackageName.equals(other.mPackageName))
			return false;
		if (mSku == null) {
			if (other.mSku != null)
				return false;
		} else if (!mSku.equals(other.mSku))
			return false;
		if (mPurchaseState != other.mPurchaseState)
			return false;
		if (mPurchaseTime != other.mPurchaseTime)
			return false;
		if (mSignedData == null) {
			if (other.mSignedData != null)
				return false;
		} else if (!mSignedData.equals(other.mSignedData))
			return false;
		if (mSignature == null) {
			if (other.mSignature != null)
				return false;
		} else if (!mSignature.equals(other.mSignature))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the text null when mOrderId is null.
		return "" + mOrderId;
	}

	@Override
	public int compareTo(Object other) {
		// Orders by order id only. It throws ClassCastException for a non-Transaction and
		// NullPointerException if either order id is null, which parse never produces.
		return mOrderId.compareTo(((Transaction) other).mOrderId);
	}

}
