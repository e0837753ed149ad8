/*
 * Holds the product IDs of the purchasable packs and the store-key map that InAppBilling passes to
 * the OpenIAB helper. STORE_KEYS_MAP stays null until init runs, and InAppBilling.get calls init
 * when it first creates its instance, so the map is filled before InAppBilling.init builds its
 * options from it. init also registers every pack SKU with the SkuManager under the same ID for
 * the com.amazon.apps store, the store name InAppBilling checks when verifying payloads.
 */
package com.aldabex.a.dewalt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.onepf.oms.SkuManager;

public final class InAppConfig
{
    // Public key for the Google Play store
    public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

    // Mapping of store keys
    public static Map<String, String> STORE_KEYS_MAP;


    // Product ID Strings
    public static final String SKU_PREFIX = "com.aldabex.dewalt.";
    /**
     * Each product ID is SKU_PREFIX plus a fixed suffix; InAppBilling.purchase prepends the same
     * prefix to any pack string without a dot, so the two prefixes have to stay equal.
     */
    public static final String SKU_MASTER_PACK = SKU_PREFIX + "1ba09c6ae1";
    public static final String SKU_BUSINESS_PACK = SKU_PREFIX + "9727bc7b50";
    public static final String SKU_CARPENTRY_PACK = SKU_PREFIX + "87175d0e5b";
    public static final String SKU_CONCRETE_PACK = SKU_PREFIX + "b83734290e";
    public static final String SKU_CONSTRUCTION_MATH_PACK = SKU_PREFIX + "2989765c1e";
    public static final String SKU_FINISH_MATS_PACK = SKU_PREFIX + "37196b0118";
    public static final String SKU_LANDSCAPE_PACK = SKU_PREFIX + "a793e0d3ae";
    public static final String SKU_SITE_WORK_PACK = SKU_PREFIX + "95eef3f752";
    public static final String SKU_TRIM_CARPENTRY_PACK = SKU_PREFIX + "849348d4a2";
    public static final String SKU_ELECTRICAL_PACK = SKU_PREFIX + "42078cc63e";

    // List of all of the product IDs for all packs
    public static final List<String> ALL_SKUS = Arrays.asList(
        SKU_MASTER_PACK,
        SKU_BUSINESS_PACK,
        SKU_CARPENTRY_PACK,
        SKU_CONCRETE_PACK,
        SKU_CONSTRUCTION_MATH_PACK,
        SKU_FINISH_MATS_PACK,
        SKU_LANDSCAPE_PACK,
        SKU_SITE_WORK_PACK,
        SKU_TRIM_CARPENTRY_PACK,
        SKU_ELECTRICAL_PACK
    );

    private InAppConfig() {}

    public static void init()
    {
        // A new map is created on every call, so calling init again replaces the keys rather than
        // adding to them.
        STORE_KEYS_MAP = new HashMap<String, String>();
        STORE_KEYS_MAP.put("com.google.play", GOOGLE_PLAY_KEY);

        // Each pack maps to its own unchanged ID for that store, so a new pack is added both to
        // ALL_SKUS and to this chain.
        SkuManager.getInstance()
                .mapSku(SKU_MASTER_PACK, "com.amazon.apps", SKU_MASTER_PACK)
                .mapSku(SKU_BUSINESS_PACK, "com.amazon.apps", SKU_BUSINESS_PACK)
                .mapSku(SKU_CARPENTRY_PACK, "com.amazon.apps", SKU_CARPENTRY_PACK)
                .mapSku(SKU_CONCRETE_PACK, "com.amazon.apps", SKU_CONCRETE_PACK)
                .mapSku(SKU_CONSTRUCTION_MATH_PACK, "com.amazon.apps", SKU_CONSTRUCTION_MATH_PACK)
                .mapSku(SKU_FINISH_MATS_PACK, "com.amazon.apps", SKU_FINISH_MATS_PACK)
                .mapSku(SKU_LANDSCAPE_PACK, "com.amazon.apps", SKU_LANDSCAPE_PACK)
                .mapSku(SKU_SITE_WORK_PACK, "com.amazon.apps", SKU_SITE_WORK_PACK)
                .mapSku(SKU_TRIM_CARPENTRY_PACK, "com.amazon.apps", SKU_TRIM_CARPENTRY_PACK)
                .mapSku(SKU_ELECTRICAL_PACK, "com.amazon.apps", SKU_ELECTRICAL_PACK);
    }
}
