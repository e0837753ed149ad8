/*
 * Stand-in for the OpenIAB billing helper (no build of it is served here). It does no store work:
 * setup succeeds, an inventory query prices every SKU asked and returns the purchases it holds,
 * and a purchase answers unpaid unless a test's own call to setPaying(true) made it pay.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OpenIabHelper {
    private static final String PRICE = "$1.99";
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static boolean sPaying = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mPendingRequest = -1;

    /**
     * Context and options are ignored; OpenIAB uses them to find and connect a store.
     */
    public OpenIabHelper(Context context, Options options) {
    }

    /** Test hook: whether the next purchases are paid. */
    public static void setPaying(boolean paying) {
        sPaying = paying;
    }

    /** Test hook: forgets the purchases the store holds. */
    public static void clearPurchases() {
        sOwned.clear();
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK));
            }
        });
    }

    /**
     * The details flag is ignored and prices are added anyway, where OpenIAB fetches SKU details
     * only when it is true.
     */
    public void queryInventoryAsync(boolean details, final List<String> skus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : skus) {
                    inventory.addSkuDetails(new SkuDetails(sku, PRICE));
                    if (sOwned.containsKey(sku)) inventory.addPurchase(sOwned.get(sku));
                }
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK), inventory);
            }
        });
    }

    public String getConnectedAppstoreName() {
        return "com.google.play";
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final IabHelper.OnIabPurchaseFinishedListener listener, final String payload) {
        mPendingRequest = requestCode;
        final boolean paid = sPaying;
        mHandler.post(new Runnable() {
            public void run() {
                if (!paid) {
                    listener.onIabPurchaseFinished(new IabResult(IabResult.UNPAID), null);
                    return;
                }
                Purchase purchase = new Purchase(sku, payload);
                sOwned.put(sku, purchase);
                listener.onIabPurchaseFinished(new IabResult(IabResult.OK), purchase);
            }
        });
    }

    /**
     * Only the request code is matched, and resultCode and data are ignored; OpenIAB reads the
     * purchase from that intent here, while this stub reports it earlier from launchPurchaseFlow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mPendingRequest) return false;
        mPendingRequest = -1;
        return true;
    }

    public static class Options {
        public static class Builder {
            public Builder setStoreSearchStrategy(int strategy) { return this; }
            public Builder setVerifyMode(int mode) { return this; }
            public Builder addStoreKeys(Map<String, String> keys) { return this; }
            public Options build() { return new Options(); }
        }
    }
}
