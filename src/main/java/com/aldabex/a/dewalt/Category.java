/*
 * Holds one category's numeric id, display name and icon text, built either from a JSON object or
 * from plain values.
 */
package com.aldabex.a.dewalt;

import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private static final String JSON_ID = "id";
    private static final String JSON_TITLE = "title";
    private static final String JSON_ICON = "icon";


    private int mId;
    private String mName;
    private String mIcon;

    public Category(JSONObject json) throws JSONException {
        mId = json.getInt(JSON_ID);
        mName = json.getString(JSON_TITLE);
        // The icon is stored in the JSON as HTML text and decoded here through Html.fromHtml, so
        // character references turn into the actual character.
        mIcon = Html.fromHtml(json.getString(JSON_ICON)).toString();
    }

    /**
     * Stores the icon exactly as given, without any HTML decoding.
     */
    public Category(int id, String name, String icon) {
        mId = id;
        mName = name;
        mIcon = icon;
    }

    public int getId() {
        return mId;
    }
    public String getName() {
        return mName;
    }
    public String getIcon() {
        return mIcon;
    }
}
