/*
 * Holds one purchasable pack built from a JSON object with id, title, description and uid keys.
 * The constructor throws JSONException if any key is missing or of the wrong type. The price is
 * not part of the JSON and stays null until setPrice is called.
 */
package com.aldabex.a.dewalt;

import org.json.JSONException;
import org.json.JSONObject;

public class Pack {
    private static final String JSON_ID = "id";
    private static final String JSON_TITLE = "title";
    private static final String JSON_DESCRIPTION = "description";
    /**
     * The JSON key "uid" supplies the store identifier returned by getAppStoreId.
     */
    private static final String JSON_APPSTORE_ID = "uid";

    private int mId;
    private String mName;
    private String mDescription;
    private String mAppStoreId;
    private String mPrice;              // In-app purchase price

    public Pack(JSONObject json) throws JSONException {
        mId = json.getInt(JSON_ID);
        mName = json.getString(JSON_TITLE);
        mDescription = json.getString(JSON_DESCRIPTION);
        mAppStoreId = json.getString(JSON_APPSTORE_ID);
    }

    public int getId() {
        return mId;
    }
    public String getName() {
        return mName;
    }
    public String getDescription() {
        return mDescription;
    }
    public String getAppStoreId() {
        return mAppStoreId;
    }

    public String getPrice() {
        return mPrice;
    }
    public void setPrice(String price) {
        mPrice = price;
    }
}
