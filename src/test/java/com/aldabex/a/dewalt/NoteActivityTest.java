/*
 * Tests the note screen as a user reaches it. openFromList builds the list, taps the row with the
 * given title and starts NoteActivity with the intent the list fired. page reads the HTML last
 * loaded into the WebView, android returns the object the page script calls as Android, and calc
 * drives its calculate method with a form-encoded request.
 */
package com.aldabex.a.dewalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
    }

    /** Opens a note from the list row with the given title, as a user would. */
    static ActivityController<NoteActivity> openFromList(String title) {
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        ListView listView = list.findViewById(android.R.id.list);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (((Note) listView.getAdapter().getItem(i)).getTitle().equals(title)) {
                listView.performItemClick(listView.getChildAt(i), i, i);
                Intent started = shadowOf(list).getNextStartedActivity();
                assertEquals(NoteActivity.class.getName(), started.getComponent().getClassName());
                return Robolectric.buildActivity(NoteActivity.class, started).setup();
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String page(NoteActivity activity) {
        WebView web = activity.findViewById(R.id.note_contents);
        // Returns the data of the most recent loadDataWithBaseURL call, which is how the note page
        // is shown.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static NoteWebInterface android(NoteActivity activity) {
        WebView web = activity.findViewById(R.id.note_contents);
        return (NoteWebInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    static String calc(NoteWebInterface android, String json, String name) throws Exception {
        // The JSON of input values must be URL-encoded, since it travels as one field of a
        // form-encoded query.
        return android.calculate("tmpdata=" + URLEncoder.encode(json, "UTF-8") + "&calc=" + name);
    }

    @Test
    public void openingAFreeNoteFillsThePageWithTheEnginesHtmlAndValues() {
        NoteActivity activity = openFromList("Rectangle Area").get();
        String html = page(activity);
        // No template placeholder may survive the fill.
        assertFalse(html, html.contains("<replaceme_"));
        assertTrue(html, html.contains("<h2 class=\"note-title\">Rectangle Area</h2>"));
        assertTrue(html, html.contains("Length: <input type=\"text\" class=\"note-input\" data-name=\"length\"> ft"));
        assertTrue(html, html.contains("<span class=\"note-result\" data-name=\"area\"></span>"));
        // The note's stored defaults are written into the page script as a JSON object, with the
        // result field empty.
        assertTrue(html, html.contains("var values = {\"length\":\"10\",\"width\":\"12\",\"area\":\"\"};"));
        // The page carries a flag that is compared with y; it is n for a free note and y for a
        // locked one.
        assertTrue(html, html.contains("\"n\" === \"y\""));
        assertEquals(View.GONE, activity.findViewById(R.id.note_purchasing).getVisibility());
        assertEquals("Rectangle Area", activity.getTitle().toString());
    }

    @Test
    public void aLockedNoteIsReadOnlyAndShowsThePurchaseBanner() {
        NoteActivity activity = openFromList("Concrete Slab").get();
        assertTrue(page(activity).contains("\"y\" === \"y\""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.note_purchasing).getVisibility());
    }

    @Test
    public void calculateReturnsResultsFromTheInputsAndKeepsThem() throws Exception {
        NoteActivity activity = openFromList("Rectangle Area").get();
        String result = calc(android(activity), "{\"length\":\"7.5\",\"width\":\"4\"}", "width");
        // Inputs 7.5 and 4 give an area of 7.5 × 4 = 30.00, and the returned JSON holds inputs and
        // results together.
        assertEquals("{\"length\":\"7.5\",\"width\":\"4\",\"area\":\"30.00\"}", result);
        NoteFragment fragment = (NoteFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The result is also kept as the note's template metadata.
        assertEquals(result, fragment.getNote().getTemplateMetadata());
    }

    @Test
    public void clearGivesBackTheNotesDefaults() throws Exception {
        NoteActivity activity = openFromList("Rectangle Area").get();
        NoteWebInterface android = android(activity);
        calc(android, "{\"length\":\"1\",\"width\":\"2\"}", "length");
        // Even after a calculation, clearing with null returns the note's defaults, not the last
        // inputs.
        assertEquals("{\"length\":\"10\",\"width\":\"12\",\"area\":\"\"}", android.clear(null));
        // Clearing with an empty JSON object returns an empty string.
        assertEquals("", android.clear("{}"));
    }

    @Test
    public void shareRunsThePageScriptAndMailsTheNoteText() {
        NoteActivity activity = openFromList("Rectangle Area").get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        WebView web = activity.findViewById(R.id.note_contents);
        // Robolectric does not run page JavaScript, so the test checks the URL sent to the page
        // and then makes the call that the script would make.
        assertEquals("javascript:Android.sendNoteContents(note.contents(false))", shadowOf(web).getLastLoadedUrl());

        android(activity).sendNoteContents("<div>Rectangle Area</div><div>Area: 120.00 sq ft</div>");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent sits inside the chooser's extra intent, with the note title as its
        // subject.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Rectangle Area", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Area: 120.00 sq ft"));
    }

    @Test
    public void favoritesAndValuesSurviveARestart() throws Exception {
        ActivityController<NoteActivity> controller = openFromList("Circle Area");
        NoteActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_favorite);
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // Prepares the menu again so that the favorite and unfavorite items show their updated
        // visibility.
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertFalse(menu.findItem(R.id.menu_item_favorite).isVisible());
        assertTrue(menu.findItem(R.id.menu_item_unfavorite).isVisible());
        // A diameter of 2 gives a radius of 1, so the area is π ≈ 3.142 at three places.
        calc(android(activity), "{\"diameter\":\"2\"}", "diameter");
        controller.pause().stop().destroy();

        // With the singletons dropped, the favorite and the result can only come from what was
        // saved before the activity was destroyed.
        AppTestSupport.newProcess();
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        // The second segment has not been changed since the start, so it lists favorites, and
        // Circle Area is the only one.
        list.findViewById(R.id.category_segmented_button2).performClick();
        ListView listView = list.findViewById(android.R.id.list);
        assertEquals(1, listView.getAdapter().getCount());
        Note note = (Note) listView.getAdapter().getItem(0);
        assertEquals("Circle Area", note.getTitle());
        assertEquals("3.142", new JSONObject(note.getNoteResults()).getString("area"));

        NoteActivity reopened = openFromList("Circle Area").get();
        shadowOf(reopened).clickMenuItem(R.id.menu_item_unfavorite);
        // The Note read from the list's adapter is the same object that the reopened screen
        // changes, so unfavoriting shows on it at once.
        assertFalse(note.isFavorite());
    }
}
