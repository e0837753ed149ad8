/*
 * Builds the launcher activity through its full lifecycle and makes it visible, prints the title,
 * the three segment buttons and each list row, then draws the window into a bitmap. It asserts
 * nothing, so it fails only when a step throws.
 */
package com.aldabex.a.dewalt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the launcher activity under Robolectric, prints what the
 * screen shows and saves it as target/start.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        NoteListActivity activity = Robolectric.buildActivity(NoteListActivity.class).setup().visible().get();
        System.out.println("Title: " + activity.getTitle());
        StringBuilder segments = new StringBuilder("Segments:");
        for (int id : new int[] {R.id.category_segmented_button1, R.id.category_segmented_button2,
                R.id.category_segmented_button3}) {
            RadioButton button = activity.findViewById(id);
            // A checked button prints with a star; for example, a checked button labelled All adds
            // " [All*]".
            segments.append(" [").append(button.getText()).append(button.isChecked() ? "*]" : "]");
        }
        System.out.println(segments);
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come straight from the adapter with no recycled view, so each one is built even
            // if the list never laid it out.
            View row = list.getAdapter().getView(i, null, list);
            // A row is marked locked when its purchase button is showing.
            boolean locked = row.findViewById(R.id.note_list_item_purchasable).getVisibility() == View.VISIBLE;
            System.out.println("  " + ((TextView) row.findViewById(R.id.note_list_item_title)).getText()
                    + (locked ? "  [locked]" : ""));
        }
        View decor = activity.getWindow().getDecorView();
        // The window was made visible above, so the decor view has a laid-out, non-zero size to
        // give the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the stream throws if the
        // target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
