/*
 * Starts the note list fresh and checks the order and lock state of every row, reading each row's
 * title and whether its purchase button shows.
 */
package com.aldabex.a.dewalt;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteListActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
    }

    @Test
    public void startListsEveryNotePurchasedFirstAndPackNotesLocked() {
        NoteListActivity activity = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter, so the check sees exactly what the list
            // would draw.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.note_list_item_title)).getText());
            rows.append(row.findViewById(R.id.note_list_item_purchasable).getVisibility() == View.VISIBLE
                    ? " (locked)|" : "|");
        }
        // Purchased notes come first, then the notes that still need a pack.
        assertEquals("Rectangle Area|Circle Area|Right Triangle|Concrete Slab (locked)|"
                + "Stair Stringer (locked)|Mulch Coverage (locked)|Price Markup (locked)|", rows.toString());
    }
}
