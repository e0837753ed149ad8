package com.aldabex.a.dewalt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * Singleton class for storing all of the references for In App Billing
 */
public class InAppBilling {

    private static final String TAG = "InAppBilling";
    private static InAppBilling mInstance = null;
    /**
     * launchPurchaseFlow is given this request code, and NoteActivity passes every activity result
     * to the helper, which picks out the ones that belong to it.
     */
    static final int RC_REQUEST = 10001;
    private Context mContext;

    private boolean startupCompleted = false;
    private OpenIabHelper mHelper;
    private NoteListFragment mFragment;


    private InAppBilling() {
    }

    /**
     * InAppConfig.init() runs before the first instance exists, so STORE_KEYS_MAP is filled before
     * init() builds the helper options.
     */
    public static InAppBilling get() {
        if (mInstance == null) {
            // Config Info isn't set up
            InAppConfig.init();
            mInstance = new InAppBilling();
        }
        return mInstance;
    }

    public OpenIabHelper getHelper() {
        return mHelper;
    }


    /**
     * This method initializes the helper, which will make callbacks to allow for storage of purchased notes
     *
     * @param context The application context
     */
    public void init(Context context, NoteListFragment fragment) {

        mContext = context;

        // The application has already been setup
        if (mHelper != null) {

            // Setup has finished, so get the latest update
            if (startupCompleted) {
                InAppBilling.get().queryPricesAndPurchases(fragment);
            }
        } else {

            OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder()
                    .setStoreSearchStrategy(2)
                    .setVerifyMode(0)
                    .addStoreKeys(InAppConfig.STORE_KEYS_MAP);

            mHelper = new OpenIabHelper(context, builder.build());
            mFragment = fragment;
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Dropping the helper on failure lets the next init() call start setup again.
                    if (!result.isSuccess()) {
                        startupCompleted = false;
                        mHelper = null;
                    } else {
                        // Passing null keeps the fragment stored when setup began.
                        InAppBilling.get().queryPricesAndPurchases(null);
                        startupCompleted = true;
                    }
                }
            });
        }
    }

    public void queryPricesAndPurchases(NoteListFragment fragment) {

        if (fragment != null) {
            mFragment = fragment;
        }

        try {
            // Latch onto all of the product updates for all pack SKUs
            mHelper.queryInventoryAsync(true, InAppConfig.ALL_SKUS, mGotInventoryListener);
        } catch (Exception e) {
            // Occurs if the helper is not set up
        }
    }



    // The payload is the SKU followed by its length times 13
    boolean verifyDeveloperPayload(Purchase p) {

        String str = mHelper.getConnectedAppstoreName();
        // Purchases from the Amazon store pass without a payload check.
        if (str != null && str.equals("com.amazon.apps")) {
            return true;
        }

        else if (p == null || p.getSku() == null) {
            return false;
        }

        String payload = p.getDeveloperPayload();
        if (payload == null) {
            return false;
        } else {
            int payLen = p.getSku().length();
            String hashEquiv = p.getSku() + (payLen * 13);

            return payload.equals(hashEquiv);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                return;
            }
            PackDataController pdc = PackDataController.get(null);
            NoteDataController ndc = NoteDataController.get(null);

            ndc.returnAllNotes();

            // Set the price for all packs
            for (String sku : InAppConfig.ALL_SKUS) {

                // SKUs with no matching pack are skipped, so they get neither a price nor
                // purchased notes.
                Pack pack = pdc.findPackWithAppStoreId(sku);
                if (pack == null) {
                    continue;
                }

                // Update the pack price if the price exists
                if (inventory.hasDetails(sku)) {
                    SkuDetails details = inventory.getSkuDetails(sku);
                    String price = details.getPrice();
                    pack.setPrice(price);
                }

                // If the user owns the pack, then purchase the pack in the list
                if (inventory.hasPurchase(sku)) {
                    Purchase purchase = inventory.getPurchase(sku);
                    // An owned pack's notes are unlocked only when its payload checks out.
                    if (verifyDeveloperPayload(purchase)) {
                        ndc.purchaseNotesWithPackId(pack.getId(), true);
                    }
                }
            }

            ndc.updateNoteList();
            mFragment.updateNoteAdapter();
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Ignore failed purchases
            if (result.isFailure()) {
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                return;
            }

            PackDataController pdc = PackDataController.get(null);

            // Find the pack that was purchased
            Pack pack = pdc.findPackWithAppStoreId(purchase.getSku());

            // Purchase all notes in the pack, and update the list
            NoteDataController ndc = NoteDataController.get(null);
            ndc.purchaseNotesWithPackId(pack.getId(), true);
            ndc.updateNoteList();

            if (mFragment != null) {
                mFragment.updateNoteAdapter();
            }

            // Let listeners know the purchase completed so the template is reloaded
            Intent intent = new Intent("purchase-completed");
            intent.putExtra("message", "Purchase completed, reload template");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    };

    /**
     * This method is called to launch the purchase flow for the pack specified by packStr.
     *
     * @param act    The current activity
     * @param packStr The pack ID or App Store ID of the pack to purchase
     */
    public void purchase(Activity act, String packStr) {

        // A pack ID without a dot gets the same prefix as InAppConfig.SKU_PREFIX, e.g.
        // "1ba09c6ae1" becomes "com.aldabex.dewalt.1ba09c6ae1"; a value containing a dot is used
        // as the SKU unchanged.
        String sku = packStr;
        if (!sku.contains(".")) {
            sku = "com.aldabex.dewalt." + packStr;
        }

        // Create payload verification value
        int payLen = sku.length();

        // This payload has to stay identical to the one verifyDeveloperPayload rebuilds, or
        // completed purchases are ignored.
        String hashEquiv = sku + (payLen * 13);

        // Launch the purchase of the selected pack
        mHelper.launchPurchaseFlow(act, sku, RC_REQUEST, mPurchaseFinishedListener, hashEquiv);
    }
}
