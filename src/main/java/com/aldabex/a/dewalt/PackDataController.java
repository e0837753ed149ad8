/*
 * Loads the pack list once, when get first builds the shared instance, from the JSON asset read by
 * PackJSONSerializer. Every lookup is then answered from that in-memory list. Lookups by id or by
 * app store id scan in list order and return the first match, or null. Any load failure is logged
 * and leaves an empty list, so callers see no packs instead of an exception.
 */
package com.aldabex.a.dewalt;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Singleton that supplies access to the data for product packs.
 */

public class PackDataController {
    private static final String TAG = "PackDataController";

    private static final String PACK_FILENAME = "packs.json";

    public static final int PACK_NONE = -1;

    private ArrayList<Pack> mPacks;
    private PackJSONSerializer mSerializer;
    private Context mAppContext;

    private static PackDataController sPackDataController;

    public static PackDataController get(Context c) {
        if (sPackDataController == null) {
            sPackDataController = new PackDataController(c.getApplicationContext());
        }
        return sPackDataController;
    }

    // private constructor forces users to use PackDataController.get(Context)
    private PackDataController(Context appContext) {
        mAppContext = appContext;
        mSerializer = new PackJSONSerializer(mAppContext, PACK_FILENAME);
        try {
            mPacks = mSerializer.loadPacks();
        } catch (Exception e) {
            mPacks = new ArrayList<Pack>();
            Log.e(TAG, "Error loading packs: ", e);
        }
    }

    public Pack getPack(int index) {
        // An out-of-range index returns null instead of throwing; for example, index 3 in a
        // three-pack list gives null.
        return (index < 0 || index >= mPacks.size()) ? null : mPacks.get(index);
    }

    public ArrayList<String> packList() {
        ArrayList<String> listItems = new ArrayList<String>();
        for (Pack p:mPacks) {
            listItems.add(p.getName());
        }
        return listItems;
    }

    public ArrayList<Pack> getPacks(ArrayList<String> ids) {
        ArrayList<Pack> packs = new ArrayList<Pack>();
        for (String i:ids) {
            // Each entry must be a decimal pack id, or parseInt throws NumberFormatException. An
            // id with no matching pack adds a null entry, so the result has one element per input
            // string.
            int packId = Integer.parseInt(i);
            packs.add(findPackWithId(packId));
        }
        return packs;
    }

    public String getNameForPackId(int id) {
        Pack pack = findPackWithId(id);
        return pack == null ? null : pack.getName();
    }

    public int indexForPackId(int id) {
        Pack pack = findPackWithId(id);
        // Gives PACK_NONE (-1) when no pack has the id; otherwise gives the list position of the
        // first pack with it.
        return pack == null ? PACK_NONE : mPacks.indexOf(pack);
    }

    public boolean hasPackId(int id) {
        Pack pack = findPackWithId(id);
        return pack != null;
    }

    public Pack findPackWithId(int id) {
        for (Pack pack : mPacks) {
            if (pack.getId() == id)
                return pack;
        }
        return null;
    }

    public Pack findPackWithAppStoreId(String appStoreId) {
        // Keeps only the text after the last dot, so "a.b.pack1" is matched as "pack1".
        if (appStoreId.contains(".")) {
            appStoreId = appStoreId.substring(appStoreId.lastIndexOf('.') + 1);
        }
        for (Pack pack : mPacks) {
            if (pack.getAppStoreId().equals(appStoreId))
                return pack;
        }
        return null;
    }

    public boolean hasPrices() {
        for (Pack pack: mPacks) {
            // A single pack with a null or empty price makes the answer false, while an empty pack
            // list returns true.
            if (pack.getPrice() == null  ||  pack.getPrice().length() == 0)
                return false;
        }
        return true;
    }
}
