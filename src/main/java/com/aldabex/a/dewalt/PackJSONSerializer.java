/*
 * Reads a JSON array from a file in the app's assets, named by the constructor argument, and turns
 * each element object into a Pack in array order. A missing file yields an empty list. Read
 * errors, JSON errors and a failure while closing the reader are thrown to the caller.
 */
package com.aldabex.a.dewalt;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Loads the json file that contains the data for the pack list.
 */

public class PackJSONSerializer {
    private Context mContext;
    private String mFilename;

    public PackJSONSerializer(Context c, String f) {
        mContext = c;
        mFilename = f;
    }

    public ArrayList<Pack> loadPacks() throws IOException, JSONException {
        ArrayList<Pack> packs = new ArrayList<Pack>();
        BufferedReader reader = null;

        try {
            mContext.getFileStreamPath(mFilename);
            InputStream in = mContext.getAssets().open(mFilename);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks, which JSON allows only as whitespace
                // between tokens.
                jsonString.append(line);
            }
            // A top-level value that is not an array makes this cast throw ClassCastException,
            // which is not caught here.
            JSONArray array = (JSONArray)new JSONTokener(jsonString.toString()).nextValue();
            for (int i = 0; i < array.length(); i++) {
                packs.add(new Pack(array.getJSONObject(i)));
            }
        } catch (FileNotFoundException e) {
            // Not there... that's okay, but use empty list
        } finally {
            if (reader != null)
                reader.close();
        }
        return packs;
    }

}
