/*
 * Keeps one process-wide list of categories, loaded once from a bundled JSON file through
 * CategoryJSONSerializer, and answers lookups by list position or by category id. Id lookups scan
 * the list in order and take the first match, and missing ids give null or CATEGORY_NONE instead
 * of an exception.
 */
package com.aldabex.a.dewalt;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class CategoryDataController {

    private static final String TAG = "CategoryDataController";

    private static final String CATEGORY_FILENAME = "categories.json";

    /**
     * Special category ids; CATEGORY_FAVORITES matches the entry the serializer always puts first,
     * and CATEGORY_NONE is what indexForCategoryId returns for an unknown id.
     */
    public static final int CATEGORY_ALL = -1;
    public static final int CATEGORY_FAVORITES = 0;
    public static final int CATEGORY_NONE = -2;

    private ArrayList<Category> mCategories;
    private Context mAppContext;
    private CategoryJSONSerializer mSerializer;

    private static CategoryDataController sCategoryDataController;

    public static CategoryDataController get(Context context) {
        if (sCategoryDataController == null) {
            // Holds the application context instead of the caller's, since the single instance
            // outlives any activity that first asks for it.
            sCategoryDataController = new CategoryDataController(context.getApplicationContext());
        }
        return sCategoryDataController;
    }

    private CategoryDataController(Context appContext) {
        mAppContext = appContext;
        mSerializer = new CategoryJSONSerializer(mAppContext, CATEGORY_FILENAME);

        try {
            // If loading fails for any reason the controller falls back to an empty list, so every
            // lookup then reports no category.
            mCategories = mSerializer.loadCategories();
        } catch (Exception e) {
            mCategories = new ArrayList<Category>();
            Log.e(TAG, "Error loading notes: ", e);
        }
    }

    public int categorySize() {
        return mCategories.size();
    }

    public Category getCategory(int index) {
        // Out-of-range positions, including negative ones, give null instead of throwing.
        return index >= 0 && index < mCategories.size() ? mCategories.get(index) : null;
    }

    public String getNameForCategoryId(int id) {
        Category category = findCategoryWithId(id);
        return category == null ? null : category.getName();
    }

    public String getIconForCategoryId(int id) {
        Category category = findCategoryWithId(id);
        return category == null ? null : category.getIcon();
    }

    public boolean hasCategoryId(int id) {
        Category category = findCategoryWithId(id);
        return category != null;
    }

    /**
     * Names appear in list order, so position i in this list is also the index accepted by
     * getCategory.
     */
    public ArrayList<String> categoryList() {
        ArrayList<String> listItems = new ArrayList<String>();
        for(Category c : mCategories) {
            listItems.add(c.getName());
        }
        return listItems;
    }

    public int indexForCategoryId(int id) {
        Category category = findCategoryWithId(id);
        // Example: with Favorites at position 0, the id of the third JSON entry gives 3, and an id
        // that is not present gives CATEGORY_NONE, which is -2.
        return category == null ? CATEGORY_NONE : mCategories.indexOf(category);
    }

    private Category findCategoryWithId(int id) {
        Category category = null;
        for (Category c : mCategories) {
            if (c.getId() == id) {
                category = c;
                break;
            }
        }
        return category;
    }
}
