/*
 * Drives the note list's jobs through its views, menus and dialogs: filtering by segment, category
 * and pack, search, settings, launching the calculator after time away, the web and mail menu
 * items, and buying packs. Helpers idle the main looper before looking up a DialogFragment by tag,
 * since showing one commits its fragment transaction later. A purchase succeeds only when
 * OpenIabHelper's paying flag is set, and success is announced by a local purchase-completed
 * broadcast that the tests collect.
 */
package com.aldabex.a.dewalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteListJobsTest {
    private ActivityController<NoteListActivity> controller;
    private NoteListActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        controller = Robolectric.buildActivity(NoteListActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Reads each row's Note from the adapter, not from its views, and marks notes that are not
     * purchased as locked.
     */
    private String rows() {
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Note note = (Note) list.getAdapter().getItem(i);
            s.append(note.getTitle()).append(note.isPurchased() ? "|" : " (locked)|");
        }
        return s.toString();
    }

    /**
     * Runs pending main-thread work first, so a dialog shown by the last click is attached and can
     * be found by tag.
     */
    private AlertDialog dialog(String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Opens the third segment's dialog and clicks each entry whose text equals the item.
     */
    private void pickOther(String item) {
        activity.findViewById(R.id.category_segmented_button3).performClick();
        ListView list = dialog("categories").getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(item)) list.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    private String segment(int id) {
        RadioButton button = activity.findViewById(id);
        return button.getText() + (button.isChecked() ? "*" : "");
    }

    private MenuItem menuItem(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /**
     * Returns null when the menu item starts no activity.
     */
    private Intent clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void filterByAllFavoritesCategoryAndPack() {
        activity.findViewById(R.id.category_segmented_button2).performClick();
        // No note is a favorite yet, so the second segment shows nothing.
        assertEquals("", rows());

        pickOther("Construction Math");
        // A picked category takes over the second segment's label and checks it.
        assertEquals("Construction Math*", segment(R.id.category_segmented_button2));
        assertEquals("Rectangle Area|Circle Area|Right Triangle|", rows());
        // The purchasing banner hides for a category and shows for a pack.
        assertEquals(View.GONE, activity.findViewById(R.id.purchasing_view).getVisibility());

        pickOther("Concrete Pack");
        assertEquals("Concrete Pack*", segment(R.id.category_segmented_button2));
        assertEquals("Concrete Slab (locked)|", rows());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchasing_view).getVisibility());

        activity.findViewById(R.id.category_segmented_button1).performClick();
        // There are seven notes in all, counted by splitting on the separator.
        assertEquals(7, rows().split("\\|").length);

        activity.findViewById(R.id.category_segmented_button3).performClick();
        // Cancelling the dialog checks All again, while the second segment keeps the last pick as
        // its label.
        dialog("categories").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("All*", segment(R.id.category_segmented_button1));
        assertEquals("Concrete Pack", segment(R.id.category_segmented_button2));
    }

    @Test
    public void searchShowsMatchingNotesAndCollapsingClearsIt() {
        MenuItem search = menuItem(R.id.menu_item_search);
        search.expandActionView();
        assertEquals(View.GONE, activity.findViewById(R.id.category_view).getVisibility());
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "WIDTH"));
        // Neither matching title contains the query, so matching reaches past titles.
        assertEquals("Rectangle Area|Concrete Slab (locked)|", rows());
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "(risers-1)"));
        assertEquals("Stair Stringer (locked)|", rows());

        search.collapseActionView();
        // Collapsing search clears the stored query and brings back the full list.
        assertNull(PreferenceDataController.get(activity).retrieveSearchQuery());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_view).getVisibility());
        assertEquals(7, rows().split("\\|").length);
    }

    @Test
    public void settingsOpenPreferencesAndAChangedSettingIsRead() {
        Intent intent = clickMenu(R.id.menu_item_settings);
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // Before any change the separator is "."; a list value set in the open settings screen is
        // read at once by PreferenceDataController.
        assertEquals(".", PreferenceDataController.get(activity).decimalSeparator());
        ListPreference format = (ListPreference) prefs.findPreference("pref_number_format");
        format.setValue("intl");
        assertEquals(",", PreferenceDataController.get(activity).decimalSeparator());
        // The date format and key clicks keep their defaults.
        assertEquals("mdy", PreferenceDataController.get(activity).dateFormat());
        assertTrue(PreferenceDataController.get(activity).hasKeyClicks());
    }

    @Test
    public void launchToCalculatorOnlyAfterFifteenMinutesAway() throws Exception {
        controller.pause().stop().destroy();
        // These are written after destroy, so they are the values the next start reads.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("pref_launch_calculator", true)
                .putLong("pref_exit_at", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        AppTestSupport.newProcess();
        // Sixteen minutes away exceeds the fifteen-minute limit, so starting the list launches the
        // calculator at once.
        NoteListActivity away = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        assertEquals(CalculatorActivity.class.getName(),
                shadowOf(away).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("pref_exit_at", System.currentTimeMillis() - 14 * 60 * 1000).commit();
        AppTestSupport.newProcess();
        // Fourteen minutes is under the limit, so the list starts nothing.
        NoteListActivity back = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        assertNull(shadowOf(back).getNextStartedActivity());
    }

    @Test
    public void webAndMailItems() {
        assertEquals("https://example.com/resources", clickMenu(R.id.menu_item_dewalt_resources).getDataString());
        assertEquals("https://example.com/newsletter", clickMenu(R.id.menu_item_emails).getDataString());
        assertEquals("https://example.com/tutorial", clickMenu(R.id.menu_item_tutorial).getDataString());

        Intent friend = clickMenu(R.id.menu_item_tell_friend).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A calculator for the job site", friend.getStringExtra(Intent.EXTRA_SUBJECT));
        // Tell a friend is wrapped in a chooser, and its subject and text are checked.
        assertEquals("I use this app for construction math: https://example.com/app",
                friend.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        Intent chooser = clickMenu(R.id.menu_item_contact_us);
        assertEquals("Contact us", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent contact = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        assertEquals("support@example.com", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = contact.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The mail body carries the app's version, the device model and the SDK level Robolectric
        // runs at.
        assertTrue(body, body.contains("Construction Notes 1.0") && body.contains("Model: " + android.os.Build.MODEL)
                && body.contains("(SDK 35)"));
    }

    /**
     * Intents received by the purchase-completed receiver that buyFirstPackOffered registers; an
     * empty list means no purchase completed.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Builds each row fresh and returns the purchase button of the row with the given title,
     * failing when no row has it.
     */
    private Button rowPurchaseButton(String title) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.note_list_item_title)).getText().equals(title))
                return row.findViewById(R.id.note_list_item_purchasable);
        }
        throw new AssertionError(title);
    }

    /**
     * Registers the broadcast receiver, taps the lock on the Concrete Slab row and records each
     * offered pack as name, price and bar. It then taps the first pack's price to buy it and idles
     * the looper so the purchase finishes.
     */
    private String buyFirstPackOffered() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("purchase-completed"));
        rowPurchaseButton("Concrete Slab").performClick();
        ListView packs = (ListView) dialog("packs").findViewById(R.id.pack_list);
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < packs.getAdapter().getCount(); i++)
            offered.append(((Pack) packs.getAdapter().getItem(i)).getName()).append(' ')
                    .append(((Pack) packs.getAdapter().getItem(i)).getPrice()).append('|');
        View first = packs.getAdapter().getView(0, null, packs);
        first.findViewById(R.id.pack_item_price).performClick();
        ShadowLooper.idleMainLooper();
        return offered.toString();
    }

    @Test
    public void anUnpaidPurchaseUnlocksNothing() {
        // Two packs hold Concrete Slab; without payment the note stays locked and no broadcast is
        // sent.
        assertEquals("Concrete Pack $1.99|Master Pack $1.99|", buyFirstPackOffered());
        assertTrue(rows().contains("Concrete Slab (locked)"));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aPaidPurchaseUnlocksThePackAndTellsTheNote() {
        OpenIabHelper.setPaying(true);
        buyFirstPackOffered();
        // Buying Concrete Pack unlocks Concrete Slab, which moves up into the purchased group, and
        // one broadcast is sent.
        assertEquals("Rectangle Area|Concrete Slab|Circle Area|Right Triangle|"
                + "Stair Stringer (locked)|Mulch Coverage (locked)|Price Markup (locked)|", rows());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void packBannerOffersThePacksOfAllItsNotes() {
        pickOther("Master Pack");
        // Tapping the banner while Master Pack is picked offers that one pack.
        activity.findViewById(R.id.purchasing_view).performClick();
        ListView packs = (ListView) dialog("packs").findViewById(R.id.pack_list);
        assertEquals(1, packs.getAdapter().getCount());
        assertEquals("Master Pack", ((Pack) packs.getAdapter().getItem(0)).getName());
    }

    @Test
    public void withoutPricesAToastShowsInstead() {
        // With no price on the pack with id 4, tapping a lock shows a toast instead of the pack
        // dialog.
        PackDataController.get(activity).findPackWithId(4).setPrice(null);
        rowPurchaseButton("Concrete Slab").performClick();
        assertEquals("Prices are not available yet. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recoverPurchasesUnlocksThePacksTheStoreHolds() {
        OpenIabHelper.setPaying(true);
        buyFirstPackOffered();
        // After returnAllNotes, n2 reads as unpurchased; recovering purchases from OpenIabHelper's
        // recorded purchases unlocks it and its row again.
        NoteDataController.get(activity).returnAllNotes();
        assertFalse(NoteDataController.get(activity).getNote("n2").isPurchased());
        shadowOf(activity).clickMenuItem(R.id.menu_item_recover_purchases);
        ShadowLooper.idleMainLooper();
        assertTrue(NoteDataController.get(activity).getNote("n2").isPurchased());
        assertTrue(rows().contains("Concrete Slab|"));
    }
}
