/* Stand-in for OpenIAB's Inventory: the SKU details and purchases of one query. */
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Lacks OpenIAB's listing and erasing of purchases; only adding and lookup by SKU are here.
 */
public class Inventory {
    private final Map<String, SkuDetails> mDetails = new HashMap<>();
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public void addSkuDetails(SkuDetails details) { mDetails.put(details.getSku(), details); }
    public void addPurchase(Purchase purchase) { mPurchases.put(purchase.getSku(), purchase); }
    public boolean hasDetails(String sku) { return mDetails.containsKey(sku); }
    public SkuDetails getSkuDetails(String sku) { return mDetails.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchases.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
}
