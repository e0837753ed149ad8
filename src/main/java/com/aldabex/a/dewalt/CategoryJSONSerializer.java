/*
 * Reads the category list from an asset file, joins its lines into one string and parses it as a
 * JSON array. A built-in Favorites category always goes first, followed by one Category per array
 * element in file order.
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

public class CategoryJSONSerializer {

    private Context mContext;
    private String mFilename;

    public CategoryJSONSerializer(Context context, String filename) {
        mContext = context;
        mFilename = filename;
    }

    public ArrayList<Category> loadCategories() throws IOException, JSONException {
        ArrayList<Category> categories = new ArrayList<Category>();
        BufferedReader reader = null;
        try {
            // The returned path is not used; the data is read from the app's assets below, not
            // from its files directory.
            mContext.getFileStreamPath(mFilename);
            //Open and read the file into a StringBuilder
            InputStream in = mContext.getAssets().open(mFilename);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                //Line breaks omitted
                jsonString.append(line);
            }
            //Add the Favorites category first
            categories.add(new Category(CategoryDataController.CATEGORY_FAVORITES, mContext.getString(R.string.category_favorites),"\uE00F"));
            //Iterate through the categories, adding them to the array list
            JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();
            for (int i = 0; i < array.length(); i++) {
                categories.add(new Category(array.getJSONObject(i)));
            }
        } catch (FileNotFoundException e) {
            //Return the empty list when the file is missing
        } finally {
            // Runs on success and on failure, so the reader is always closed once it has been
            // opened.
            if (reader != null)
                reader.close();
        }
        return categories;
    }
}
