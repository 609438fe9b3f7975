/*
 * Forwards app lifecycle and game events to the Nanigans SDK's event manager through one lazily
 * created shared instance. That instance holds the user id. setUserId must receive a non-null,
 * non-empty id before trackPaywall, trackTutorial or trackPurchase send anything, because they
 * skip sending while the id is null or empty. The tracking methods check isDisabled first. Most of
 * them also catch and print SDK exceptions so a failure does not reach the caller.
 */
package com.elravo.tribez.stats;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.nanigans.android.sdk.NanigansEventManager;
import com.nanigans.android.sdk.NanigansEventParameter;

public class NanigansManager {
    public static final String NANIGANS_USER_ID = "user_id";
    public static final String NANIGANS_SKU = "sku";
    public static final String NANIGANS_VALUE = "value";
    public static final String NANIGANS_CURRENCY = "currency";
    public static final String NANIGANS_QTY = "qty";
    public static final String NANIGANS_LAST_DAY_START = "NANIGANS_LAST_DAY";

    public static final String NANIGANS_MAIN_EVENT = "main";
    public static final String NANIGANS_TUTORIAL_EVENT = "tutorial";
    public static final String NANIGANS_1ST_PAYWALL_EVENT = "1st_paywall";

    public static final int NANIGANS_1ST_PAYWALL_LEVEL = 8;
    private static final int NAN_APP_ID = 0; // NANIGANS_APP_ID placeholder

    private static NanigansManager instance;
    /**
     * Set by the first non-null id that setUserId receives and never reset afterwards. If that
     * first id is an empty string, it is still stored, so the user-scoped events stay blocked.
     */
    private String mUserId = null;

    public boolean isDisabled() {
        return false;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NanigansManager getInstance() {
        if (instance == null) {
            instance = new NanigansManager();
        }
        return instance;
    }

    public void onCreate(Context context) {
        if (isDisabled()) {
            return;
        }

        // Registers the activity with the SDK using the Facebook app id and NAN_APP_ID. Any
        // exception is printed and swallowed so the caller carries on.
        try {
            final String fbAppId = "YOUR_FACEBOOK_APP_ID";
            NanigansEventManager.getInstance().onActivityCreate(context, fbAppId, NAN_APP_ID);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void trackAppLaunch(Intent intent) {
        if (isDisabled()) {
            return;
        }

        // An intent without data yields a null link, which is passed to the SDK unchanged.
        final Uri uri = intent.getData();
        final String appLink = uri == null ? null : uri.toString();
        NanigansEventManager.getInstance().trackAppLaunch(appLink);
    }

    public void setUserId(String userid) {
        if (isDisabled()) {
            return;
        }

        try {
            // Only the first non-null user id is passed to the SDK.
            if (mUserId == null && userid != null) {
                mUserId = userid;
                NanigansEventManager.getInstance().setUserId(mUserId);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void trackStart(String time) {

    }

    public void trackPaywall() {
        if (isDisabled()) {
            return;
        }

        try {
            // TextUtils.isEmpty treats both null and the empty string as empty, so the paywall
            // event is sent only after setUserId has stored a real id.
            if (!TextUtils.isEmpty(mUserId)) {
                NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.USER, NANIGANS_1ST_PAYWALL_EVENT, new NanigansEventParameter(NANIGANS_USER_ID, mUserId));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void trackTutorial() {
        if (isDisabled()) {
            return;
        }

        try {
            if (!TextUtils.isEmpty(mUserId)) {
                NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.USER, NANIGANS_TUTORIAL_EVENT, new NanigansEventParameter(NANIGANS_USER_ID, mUserId));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a PURCHASE-type main event with five parameters: user id, quantity, sku, value and
     * currency. The boxed arguments go into the parameters exactly as given.
     */
    public void trackPurchase(Float value, String sku, Double qty, String currency) {
        if (isDisabled()) {
            return;
        }

        try {
            if (!TextUtils.isEmpty(mUserId)) {
                NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.PURCHASE, NANIGANS_MAIN_EVENT,
                        new NanigansEventParameter(NANIGANS_USER_ID, mUserId), new NanigansEventParameter(NANIGANS_QTY, qty), new NanigansEventParameter(NANIGANS_SKU, sku), new NanigansEventParameter(NANIGANS_VALUE, value), new NanigansEventParameter(NANIGANS_CURRENCY, currency));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
