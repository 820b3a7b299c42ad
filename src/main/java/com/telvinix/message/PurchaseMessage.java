/*
 * Carries the outcome of one purchase between billing code and its callers: product identity,
 * pricing, purchase data, signature and error details. An instance is built in one of two ways.
 * create() makes an empty one that the chained setters then fill, each setter returning the same
 * object. create(JSONObject) fills it in one step from eleven JSON keys. The billing name has no
 * getter; it is read only through the two billing-type checks, which isSuccessful combines with
 * the error code.
 */
package com.telvinix.message;

import com.telvinix.diag.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseMessage {
	public static final String TAG = "TelvinixPurchaseMessage";
	
	private static final String PURCHASE_MESSAGE_BILLING_THUMZAP = "Thumzap";
	private static final String PURCHASE_MESSAGE_BILLING_GPLAY_V3 = "GooglePlayV3";
	private static final String PURCHASE_MESSAGE_FIELD_BILLING = "Billing";
	private static final String PURCHASE_MESSAGE_FIELD_SKU = "SKU";
	private static final String PURCHASE_MESSAGE_FIELD_TITLE = "Title";
	private static final String PURCHASE_MESSAGE_FIELD_PRICE_AMOUNT = "PriceAmount";
	private static final String PURCHASE_MESSAGE_FIELD_PRICE = "Price";
	private static final String PURCHASE_MESSAGE_FIELD_CURRENCY_CODE = "CurrencyCode";
	private static final String PURCHASE_MESSAGE_FIELD_DESCRIPTION = "Description";
	private static final String PURCHASE_MESSAGE_FIELD_DATA = "Data";
	private static final String PURCHASE_MESSAGE_FIELD_SIGNATURE = "Signature";
	private static final String PURCHASE_MESSAGE_FIELD_ERROR_MESSAGE = "ErrorMessage";
	private static final String PURCHASE_MESSAGE_FIELD_ERROR_CODE = "ErrorCode";
	/**
	 * Zero is the only code counted as success, and it applies to both recognized billing names
	 * alike.
	 */
	private static final int PURCHASE_MANAGER_GPLAY_CODE_SUCCESS = 0;
	
	/** Indicates what kind of billing was completed (Thumzap, Google Play, etc.)
	 * */
	private String mBillingName = "";
	/**
	 * Every string field starts as empty text, so getters on an instance from create() return ""
	 * rather than null until a setter stores something else.
	 */
	private String mId = "";
	private String mTitle = "";
	private String mDescription = "";
	private String mPrice = "";
	private String mPriceAmount = "";
	private String mCurrencyCode = "";
	private String mData = "";
	private String mSignature = "";
	/**
	 * Defaults to 0, the success value, so an empty message that only has a recognized billing
	 * name set already reports success.
	 */
	private int mErrorCode = 0;
	private String mErrorMessage = "";
	
	private PurchaseMessage() {
		
	}

	/**
	 * getString and getInt throw JSONException when a key is absent, so a JSON object missing any
	 * of the eleven keys, or with a non-numeric ErrorCode, aborts construction. The SKU key fills
	 * the id.
	 */
	private PurchaseMessage(JSONObject purchaseMessage) throws JSONException {
		mId = purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_SKU);
		mBillingName = 		purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_BILLING);
		mTitle = 			purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_TITLE);
		mDescription = 		purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_DESCRIPTION);
		mPrice = 			purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_PRICE);
		mPriceAmount = 		purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_PRICE_AMOUNT);
		mCurrencyCode = 	purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_CURRENCY_CODE);
		mData = 			purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_DATA);
		mSignature = 		purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_SIGNATURE);
		mErrorMessage = 	purchaseMessage.getString(PURCHASE_MESSAGE_FIELD_ERROR_MESSAGE);
		mErrorCode =		purchaseMessage.getInt(PURCHASE_MESSAGE_FIELD_ERROR_CODE);
	}

	public static PurchaseMessage create() {
		return new PurchaseMessage();
	}

	/**
	 * Returns null instead of throwing when the JSON cannot be read, after logging the whole
	 * input, so callers must null-check the result.
	 */
	public static PurchaseMessage create(JSONObject purchaseMessage) {
		try {
			return new PurchaseMessage(purchaseMessage);
		} catch (JSONException e) {
			Log.e(TAG, "Can't build purchase message: " + purchaseMessage.toString());
			e.printStackTrace();
			return null;
		}
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	public String getData() {
		return mData;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public String getId() {
		return mId;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceAmount() {
		return mPriceAmount;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isGooglePlayV3Purchase() {
		return PURCHASE_MESSAGE_BILLING_GPLAY_V3.equals(mBillingName);
	}
	
	/** Returns whether the purchase was successful.
	 * */
	public boolean isSuccessful() {
		// For example, a recognized billing name with ErrorCode 0 gives true and with ErrorCode 3
		// gives false. An unrecognized or empty billing name gives false even with code 0.
		if (isGooglePlayV3Purchase() || isThumzapPurchase()) {
			return getErrorCode() == PURCHASE_MANAGER_GPLAY_CODE_SUCCESS;
		}
		
		return false;
	}

	public boolean isThumzapPurchase() {
		return PURCHASE_MESSAGE_BILLING_THUMZAP.equals(mBillingName);
	}

	/**
	 * The setters store their argument unchecked, null included, and return this, so a message can
	 * be built in one expression after create().
	 */
	public PurchaseMessage setBilling(String billingName) {
		mBillingName = billingName;
		return this;
	}

	public PurchaseMessage setCurrencyCode(String currencyCode) {
		mCurrencyCode = currencyCode;
		return this;
	}

	public PurchaseMessage setData(String data) {
		mData = data;
		return this;
	}

	public PurchaseMessage setDescription(String description) {
		mDescription = description;
		return this;
	}

	public PurchaseMessage setErrorCode(int errorCode) {
		mErrorCode = errorCode;
		return this;
	}

	public PurchaseMessage setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
		return this;
	}

	public PurchaseMessage setId(String id) {
		mId = id;
		return this;
	}

	public PurchaseMessage setPrice(String price) {
		mPrice = price;
		return this;
	}

	public PurchaseMessage setPriceAmount(String priceAmount) {
		mPriceAmount = priceAmount;
		return this;
	}

	public PurchaseMessage setSignature(String signature) {
		mSignature = signature;
		return this;
	}

	public PurchaseMessage setTitle(String title) {
		mTitle = title;
		return this;
	}

	@Override
	public String toString() {
		// Lists every field, data and signature included, in a fixed order for logging.
		return 	"Purchase message. " + 
				"Billing: " + mBillingName + ", " + 
				"Purchase ID: " + mId + ", " + 
				"Title: " + mTitle + ", " + 
				"Description: " + mDescription + ", " + 
				"Price: " + mPrice + ", " + 
				"Price amount: " + mPriceAmount + ", " + 
				"Currency code: " + mCurrencyCode + ", " +
				"Data: " + mData + ", " +
				"Signature: " + mSignature + ", " + 
				"Error code: " + mErrorCode + ", " + 
				"Error message: " + mErrorMessage;
	}
	
}
