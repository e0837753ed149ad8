/*
 * Represents one calculator template, built from JSON either as a full definition or as saved user
 * data, and written back by toJSON as user data only. The full-definition constructor fills the
 * contents, default metadata and packs; addData then lays the user's saved values over such a
 * note. The calculation methods send the contents and metadata through the native Engine
 * (setVariables, setTemplateData, getVarsMeta, calculate, getTemplateData). The latest variable
 * values are kept in mTemplateMetadata, and the note's default metadata takes its place whenever
 * it does not look like JSON.
 */
package com.aldabex.a.dewalt;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Note represents a single calculator template that can be represented in JSON.
 *
 */
public class Note
{
    private static final String TAG = "Note";

    /**
     * When true, isPurchased reports every note as purchased, whatever mPurchased holds.
     */
    private static boolean DEBUG_TEMPLATES = false;

    // Note data
    private static final String JSON_ID = "id";
    /**
     * toJSON writes only the id, tmp_metadata, purchased and favorite keys, which are exactly the
     * keys the user-data branch of the constructor reads back.
     */
    private static final String JSON_VERSION = "version";
    private static final String JSON_CATEGORY = "category";
    private static final String JSON_PACKS = "packs";
    private static final String JSON_CONTENTS = "contents";
    private static final String JSON_NOTE_METADATA = "note_metadata";
    private static final String JSON_FAVORITE = "favorite";
    private static final String JSON_TMP_METADATA = "tmp_metadata";
    private static final String JSON_PURCHASED = "purchased";

    // Fields
    private String mId;
    private String mTitle;
    private String mContents;
    private String mNoteMetadata;
    /**
     * Current variable values as set by the user or by calculate; mNoteMetadata holds the
     * template's defaults.
     */
    private String mTemplateMetadata;
    private boolean mFavorite;
    private boolean mPurchased;
    private int mCategoryId;
    private int mVersion;
    private ArrayList<String> mPacks;
    private String mLayout;
    private String mDecSetting;

    // Logic
    private Engine mEngine;

    // ***** Public Methods *****
    public Note(JSONObject json, boolean userDefinedTemplate) throws JSONException
    {
        // Initialize Logic
        mEngine = Engine.getInstance();

        // Saved user data holds only the user's values, otherwise the JSON is the full note definition
        if (userDefinedTemplate)
        {
            // Contents, metadata, category, version, packs and the extracted fields stay unset in
            // this branch.
            mId = json.getString(JSON_ID);
            mPurchased = json.getBoolean(JSON_PURCHASED);
            mTemplateMetadata = json.getString(JSON_TMP_METADATA);
            mFavorite = json.getBoolean(JSON_FAVORITE);
        } else
        {
            mId = json.getString(JSON_ID);
            mPurchased = json.getBoolean(JSON_PURCHASED);
            mContents = json.getString(JSON_CONTENTS);
            mNoteMetadata = json.getString(JSON_NOTE_METADATA);

            // Add unassigned data
            mTemplateMetadata = "";
            mFavorite = false;

            mCategoryId = json.getInt(JSON_CATEGORY);
            mVersion = json.getInt(JSON_VERSION);

            // Split packs by comma and set into the array
            mPacks = new ArrayList<>();
            // For example "2,5" gives entries "2" and "5"; an empty string gives one empty entry,
            // which hasPack skips.
            String[] packIds = json.getString(JSON_PACKS).split(",");
            for (int i = 0; i < packIds.length; i++) {
                mPacks.add(packIds[i]);
            }

            // Evaluate extracted fields
            mTitle = extractTitle();
            // Runs after mContents and mNoteMetadata are set, because the extract methods read
            // them.
            mLayout = extractLayout();
            mDecSetting = extractDecimalSetting();
        }
    }

    public void addData(String tmpMetadata, boolean purchased, boolean favorite) {
        mTemplateMetadata = tmpMetadata;
        mPurchased = purchased;
        mFavorite = favorite;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json;
        json = new JSONObject();
        json.put(JSON_ID, mId);
        json.put(JSON_TMP_METADATA, mTemplateMetadata);
        json.put(JSON_PURCHASED, mPurchased);
        json.put(JSON_FAVORITE, mFavorite);

        return json;
    }

    public String convertStandardToHTML() {
        return mEngine.stdToHtml(mContents, -1, null, mTemplateMetadata);
    }

    /**
     * Parses parameters shaped like "tmpdata=X&calc=btn", giving tmpData "X" and calButton "btn";
     * without a calc entry the button stays "auto". Only the first "=" splits, so "tmpdata=a=1"
     * yields "a=1".
     */
    public String calculate(String parameters) {

        String tmpData = null;
        String calButton = "auto";

        // Split into sections
        String[] paramArray = parameters.split("&");

        // Loop through each parameters
        for (String param : paramArray) {

            if (param.startsWith("tmpdata=")) {
                tmpData = param.substring(param.indexOf("=") + 1);
            }

            if (param.startsWith("calc=")) {
                calButton = param.substring(param.indexOf("=") + 1);
            }
        }

        // Revert to the note's default metadata if the template data isn't in JSON format
        if (!mTemplateMetadata.startsWith("{")) {
            // An empty value, as set for a freshly loaded definition, starts with no brace and
            // falls back to the defaults.
            mTemplateMetadata = mNoteMetadata;
        }

        String tmpContent = mEngine.setVariables(mContents, mTemplateMetadata);

        int[] cursorVal = new int[1];
        cursorVal[0] = -1;

        // The engine writes the index of the triggering button into cursorVal[0], and the next
        // line replaces the button name with that index as text, for example 3 becomes "3".
        tmpContent = mEngine.setTemplateData(tmpContent, tmpData, calButton, cursorVal);

        calButton = cursorVal[0] + "";

        String varsMeta = mEngine.getVarsMeta(tmpContent, mTemplateMetadata);

        // Calculate template
        StringBuilder newVarData = new StringBuilder("");
        int[] cursorPos = new int[1];
        cursorPos[0] = -1;
        int[] changeFlag = new int[1];
        changeFlag[0] = 0;
        StringBuilder error = new StringBuilder("");

        // The new variable metadata comes back through newVarData and is stored as
        // mTemplateMetadata, so later calls and toJSON see the calculated values.
        tmpContent = mEngine.calculate(tmpContent, mNoteMetadata, varsMeta, calButton, -1, 0, newVarData, cursorPos, changeFlag, error);
        mTemplateMetadata = newVarData.toString();

        tmpData = mEngine.getTemplateData(tmpContent, mTemplateMetadata, varsMeta);

        return tmpData;
    }

    /**
     * A null argument resets mTemplateMetadata to the defaults and returns their values; any other
     * argument returns "" and leaves the metadata as it is.
     */
    public String clear(String valuesVars) {

        String output;

        // Without values, revert to default note values
        if (valuesVars == null) {

            String varData = mEngine.setVariables(mContents, mNoteMetadata);

            mTemplateMetadata = mEngine.getVarsMeta(varData, mNoteMetadata);

            output = mEngine.getTemplateData(varData, mTemplateMetadata, null);
        }
        // Else set to blank strings
        else {
            output = "";
        }

        return output;
    }

    public String getNoteResults() {

        // Start with the default template data unless the set values look like JSON
        if (!mTemplateMetadata.startsWith("{") || !mTemplateMetadata.endsWith("}")) {
            // Requires both an opening and a closing brace, a stricter check than calculate uses;
            // the reset changes the stored metadata too.
            mTemplateMetadata = mNoteMetadata;
        }

        String tmpContent = mEngine.setVariables(mContents, mTemplateMetadata);


        String varsMetadata = mEngine.getVarsMeta(tmpContent, mTemplateMetadata);

        // Unlike calculate, the metadata derived here is not saved into mTemplateMetadata.
        return mEngine.getTemplateData(tmpContent, varsMetadata, null);

    }

    // ***** Getters and Setters *****
    private String extractTitle()
    {
        return mEngine.getTitle(mContents);
    }

    private String extractLayout()
    {
        if (mNoteMetadata == null) {
        }

        // Returns "c" whatever the metadata holds.
        return "c"; // always c
    }

    private String extractDecimalSetting()
    {
        String decNum;
        if (mNoteMetadata == null) {
            decNum = "-1";
        }
        else {
            // Matches the literal text "decimal":"…" and captures up to the next quote, so
            // metadata containing "decimal":"2" yields "2"; without a match the setting is "-1".
            String pattern = "\"decimal\\\":\\\"(.*?)\\\"";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(mNoteMetadata);

            if (m.find()) {
                decNum = m.group(1);
            }
            else {
                decNum = "-1";
            }

        }

        return decNum;
    }

    public String getId() { return mId; }

    public String getTitle()
    {
        return mTitle;
    }

    public String getContents()
    {
        return mContents;
    }

    public String getLayout() { return mLayout; }

    public String getDecSetting() { return mDecSetting; }

    public int getCategory()
    {
        return mCategoryId;
    }

    public boolean isFavorite()
    {
        return mFavorite;
    }

    public void setFavorite(boolean favorite)
    {
        mFavorite = favorite;
    }

    public String getTemplateMetadata()
    {
        return mTemplateMetadata;
    }

    public void setTemplateMetadata(String templateMetadata) { mTemplateMetadata = templateMetadata; }

    public void setPurchased(boolean purchased) { mPurchased = purchased; }

    public boolean isPurchased()
    {
        return DEBUG_TEMPLATES || mPurchased;
    }

    public ArrayList<String> getPacks() {
        return mPacks;
    }

    /**
     * Compares the pack number against each pack entry, skipping null or empty entries.
     */
    public boolean hasPack(int packId) {

        for (String p : mPacks) {
            if (p == null | p.length() == 0) {
                continue;
            }

            // An entry that is not a plain integer makes parseInt throw NumberFormatException.
            int id = Integer.parseInt(p);

            if (id == packId) {
                return true;
            }

        }
        return false;
    }
}
