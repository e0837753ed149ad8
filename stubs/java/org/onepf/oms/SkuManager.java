/* Stand-in for OpenIAB's SKU mapping: keeps the store SKUs it is given. */
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

public class SkuManager {
    private static final SkuManager sInstance = new SkuManager();
    private final Map<String, String> mStoreSkus = new HashMap<>();

    public static SkuManager getInstance() {
        return sInstance;
    }

    public SkuManager mapSku(String sku, String storeName, String storeSku) {
        mStoreSkus.put(storeName + "/" + sku, storeSku);
        return this;
    }
}
