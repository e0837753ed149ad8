/*
 * Reads and writes app settings and per-session state in the default SharedPreferences, through
 * one process-wide instance that holds the application context. Creating that instance also sets
 * the static PACKAGE_NAME, which the dialog fragments use to build their argument keys, so get
 * must run before those keys are first read. Each store method writes one key with apply, which
 * saves asynchronously. Each read supplies its own default for a missing key.
 */
package com.aldabex.a.dewalt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Singleton that supplies convenience, and storage of local app state,
 * e.g. currently selected category
 */

public class PreferenceDataController {
    private static final String TAG = "PreferenceDataController";

    /**
     * Null until the first call to get.
     */
    public static String PACKAGE_NAME;

    // Key and related values for storing previous exit datetime
    private static final String PREF_EXIT_AT = "pref_exit_at";
    private static final long TIME_GAP = 15 * 60 * 1000; // 15 minutes in milliseconds

    // Keys and related values for user-visible preferences
    private static final String PREF_LAUNCH_CALCULATOR = "pref_launch_calculator";
    private static final String PREF_KEY_CLICKS = "pref_key_clicks";
    private static final String PREF_NUMBER_FORMAT = "pref_number_format";
    private static final String PREF_DATE_FORMAT = "pref_date_format";

    // Keys for storing current user session values
    private static final String PREF_SEARCH_QUERY = "pref_search_query";
    private static final String PREF_LIST_CATEGORY = "pref_list_category";
    private static final String PREF_LIST_ALT_CATEGORY = "pref_list_alt_category";
    private static final String PREF_LIST_ALT_IS_PACK = "pref_list_alt_pack";

    private Context mAppContext;

    private static PreferenceDataController sPreferenceDataController;

    public static PreferenceDataController get(Context c) {
        if (sPreferenceDataController == null) {
            sPreferenceDataController = new PreferenceDataController(c.getApplicationContext());
        }
        return sPreferenceDataController;
    }

    // private constructor forces users to use PreferenceDataController.get(Context)
    private PreferenceDataController(Context appContext) {
        mAppContext = appContext;
        PreferenceDataController.PACKAGE_NAME = appContext.getPackageName();
    }

    public void storeExitDatetime() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = settings.edit();
        Date date = new Date();
        // Milliseconds since the epoch, later compared with the current time in isOutsideTimeGap.
        final long ms = date.getTime();
        editor.putLong(PREF_EXIT_AT, ms);
        editor.apply();
    }

    public boolean isOutsideTimeGap() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        long setting = settings.getLong(PREF_EXIT_AT, 0);
        // getLong gives the default 0 when no exit time was ever stored, and that case counts as
        // outside the gap.
        if (setting == 0)
            return true;

        Date date = new Date();
        final long current = date.getTime();
        // With an exit stored at 1,000,000 ms and a gap of 900,000 ms, this is true only once the
        // clock passes 1,900,000 ms; exactly 1,900,000 still gives false.
        return current > (setting+TIME_GAP);
    }

    public boolean isLaunchToCalculator() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        return settings.getBoolean(PREF_LAUNCH_CALCULATOR, false);
    }

    public boolean hasKeyClicks() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // Key clicks count as on when the user has never set this.
        return settings.getBoolean(PREF_KEY_CLICKS, true);
    }

    public String decimalSeparator() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // Only the stored value "intl" gives a comma; "us", the default, and any other value give
        // a period.
        return settings.getString(PREF_NUMBER_FORMAT, "us").equals("intl") ? "," : ".";
    }

    public String dateFormat() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // Returns the stored code as is, with "mdy" when unset.
        return settings.getString(PREF_DATE_FORMAT, "mdy");
    }

    // Storage for values that maintain the state of the current 'session' for the user
    public void storeSearchQuery(String str) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_SEARCH_QUERY, str);
        editor.apply();
    }

    public String retrieveSearchQuery() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // Return null if not found
        return settings.getString(PREF_SEARCH_QUERY, null);
    }

    public void storeSelectedCategory(int categoryId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREF_LIST_CATEGORY, categoryId);
        editor.apply();
    }

    public int retrieveSelectedCategory() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // Return -1 if not found
        return settings.getInt(PREF_LIST_CATEGORY, CategoryDataController.CATEGORY_ALL);
    }

    public void storeAlternativeCategory(int categoryId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREF_LIST_ALT_CATEGORY, categoryId);
        editor.apply();
    }

    public int retrieveAlternativeCategory() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // Return 0 if not found
        return settings.getInt(PREF_LIST_ALT_CATEGORY, CategoryDataController.CATEGORY_FAVORITES);
    }

    public void storePack(boolean isPack) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = settings.edit();
        // Records whether the alternative selection refers to a pack; isPack reads it back and
        // gives false if it was never stored.
        editor.putBoolean(PREF_LIST_ALT_IS_PACK, isPack);
        editor.apply();
    }

    public boolean isPack() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        return settings.getBoolean(PREF_LIST_ALT_IS_PACK, false);
    }

}
