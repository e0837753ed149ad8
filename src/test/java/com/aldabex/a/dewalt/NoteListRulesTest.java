/*
 * Checks the rules the note list relies on, against state rebuilt by setUp for each test:
 * filtering, ordering, searching and purchasing in NoteDataController, the exit time gap in
 * PreferenceDataController, pack lookup by app store id in PackDataController, and the developer
 * payload check in InAppBilling. Note lists are compared as space-joined id strings built by ids.
 */
package com.aldabex.a.dewalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the note list jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NoteListRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NoteDataController notes;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        notes = NoteDataController.get(context);
    }

    /**
     * Joins ids with single spaces; trim drops the last one, so an empty list gives the empty
     * string that the empty-result asserts expect.
     */
    private static String ids(ArrayList<Note> list) {
        StringBuilder s = new StringBuilder();
        for (Note n : list) s.append(n.getId()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void getNotesFiltersAndPutsPurchasedFirst() {
        notes.getNote("n6").setPurchased(true);
        notes.getNote("n4").setFavorite(true);
        notes.getNote("n7").setFavorite(true);
        // With n6 now purchased it joins n1, n4 and n5 ahead of n2, n3 and n7; -1 with false
        // returns all seven notes.
        assertEquals("n1 n4 n5 n6 n2 n3 n7", ids(notes.getNotes(-1, false)));
        assertEquals("n4 n7", ids(notes.getNotes(0, false)));
        assertEquals("n1 n4 n5", ids(notes.getNotes(3, false)));
        assertEquals("n6 n2 n3 n7", ids(notes.getNotes(1, true)));
        // A value that matches no note gives an empty list, not null, since ids iterates it.
        assertEquals("", ids(notes.getNotes(10, true)));
    }

    @Test
    public void packsForAllNotesKeepsOnlySharedPacks() {
        // Only packs shared by every note survive; across all notes none is shared, which gives an
        // empty list rather than null.
        assertEquals(Arrays.asList("1"), notes.packsForAllNotes(notes.getNotes(1, true)));
        assertEquals(Arrays.asList("4", "1"), notes.packsForAllNotes(notes.getNotes(4, true)));
        assertEquals(new ArrayList<String>(), notes.packsForAllNotes(notes.getNotes(-1, false)));
    }

    @Test
    public void searchIsCaseInsensitiveAndLiteral() {
        // As regular expressions, "SQRT(" would be invalid and ".*" would match every note, so
        // these results show the query is matched literally and without regard to case.
        assertEquals("n5", ids(notes.searchNotes("SQRT(")));
        assertEquals("", ids(notes.searchNotes(".*")));
        assertEquals("n7", ids(notes.searchNotes("markup/100")));
    }

    @Test
    public void purchasesFollowPackIdsAndReturnAllNotesKeepsFreeOnes() {
        notes.purchaseNotesWithPackId(4, true);
        assertTrue(notes.getNote("n2").isPurchased());
        assertFalse(notes.getNote("n3").isPurchased());
        // Pack 4 covered n2 but not n3; after the return n2 loses its purchase while the free n1
        // keeps it.
        notes.returnAllNotes();
        assertFalse(notes.getNote("n2").isPurchased());
        assertTrue(notes.getNote("n1").isPurchased());
    }

    @Test
    public void timeGapIsFifteenMinutesSinceTheLastExit() {
        PreferenceDataController prefs = PreferenceDataController.get(context);
        // With no exit time stored yet, the gap counts as passed.
        assertTrue(prefs.isOutsideTimeGap());
        prefs.storeExitDatetime();
        assertFalse(prefs.isOutsideTimeGap());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_exit_at", System.currentTimeMillis() - 15 * 60 * 1000 - 1000).commit();
        assertTrue(prefs.isOutsideTimeGap());
    }

    @Test
    public void findPackWithAppStoreIdUsesThePartAfterTheLastDot() {
        PackDataController packs = PackDataController.get(context);
        assertEquals("Concrete Pack", packs.findPackWithAppStoreId(InAppConfig.SKU_CONCRETE_PACK).getName());
        assertEquals("Master Pack", packs.findPackWithAppStoreId("1ba09c6ae1").getName());
        assertNull(packs.findPackWithAppStoreId("com.aldabex.dewalt.unknown"));
    }

    @Test
    public void developerPayloadIsTheSkuAndItsLengthTimesThirteen() {
        Robolectric.buildActivity(NoteListActivity.class).setup();
        InAppBilling billing = InAppBilling.get();
        String sku = InAppConfig.SKU_CONCRETE_PACK;
        // The payload must be the SKU followed by its length times 13 in decimal, so an SKU of 10
        // characters needs the suffix 130.
        assertTrue(billing.verifyDeveloperPayload(new Purchase(sku, sku + sku.length() * 13)));
        assertFalse(billing.verifyDeveloperPayload(new Purchase(sku, sku + sku.length())));
        assertFalse(billing.verifyDeveloperPayload(new Purchase(sku, null)));
        assertFalse(billing.verifyDeveloperPayload(new Purchase(null, "x")));
        assertFalse(billing.verifyDeveloperPayload(null));
    }
}
