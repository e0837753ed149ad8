/*
 * Exercises the calculator screen end to end. setUp reaches it from the note list's menu, the
 * helpers find keypad buttons by their label text and click them, and each test checks the
 * resulting display string. Dialog choices go through the real DialogFragments, with the main
 * looper idled so their transactions run.
 */
package com.aldabex.a.dewalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The calculator job, pressing the keypad's buttons as a user would. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    /**
     * Labels of keypad buttons; find compares each one with a button's text, so they must match
     * the labels the layout shows.
     */
    static final String FT = "\u16B4", IN = "\u16B6", FT2 = "\u16B4\u16BB", IN2 = "\u16B6\u16BB";
    static final String CLEAR = "\uE008", BACK = "\u02FF", STORE = "\u16A4", RECALL = "\u16A5";
    static final String TIMES = "\u00D7", MINUS = "\u2212", DIVIDE = "\u00F7", SIGN = "\u00B1", SIN = "\u16AE";

    private ActivityController<CalculatorActivity> controller;
    private CalculatorActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        // Starting from the list's menu item checks that the item really launches the calculator,
        // and it supplies the intent for the build below.
        shadowOf(list).clickMenuItem(R.id.menu_item_calculator);
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller = Robolectric.buildActivity(CalculatorActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Searches the view tree depth first and returns the first Button whose text equals the label,
     * or null.
     */
    private Button find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
            if (v instanceof ViewGroup) {
                Button b = find((ViewGroup) v, label);
                if (b != null) return b;
            }
        }
        return null;
    }

    private String press(String... keys) {
        for (String key : keys) {
            Button button = find((ViewGroup) activity.findViewById(R.id.calculator_frame), key);
            if (button == null) throw new AssertionError("no key " + key);
            button.performClick();
        }
        return display();
    }

    private String display() {
        return ((TextView) activity.findViewById(R.id.calculator_text_view)).getText().toString();
    }

    /**
     * Opens the dialog behind a button and picks a list entry by position. It then idles the
     * looper again so the choice takes effect before the next check.
     */
    private void choose(int button, String tag, int index) {
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ListView list = ((AlertDialog) fragment.getDialog()).getListView();
        list.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void keysChainParenthesesAndMemory() {
        assertEquals("0", display());
        // The parentheses are worked first: 2 × (3 + 4) = 14.
        assertEquals("14", press("2", TIMES, "(", "3", "+", "4", ")", "="));
        assertEquals("1,234.5", press("1", "2", "3", "4", ".", "5"));
        assertEquals("1,234.", press(BACK));
        assertEquals("-1,234.", press(SIGN));
        assertEquals("0", press(CLEAR));
        // 7 is stored and then the display is cleared, so RECALL must bring it back from memory.
        press("7", STORE, CLEAR);
        assertEquals("7", press(RECALL));
        // The recalled 7 takes part in the next sum: 7 − 3 = 4.
        assertEquals("4", press(MINUS, "3", "="));
    }

    @Test
    public void feetInchesFractionsAreaAndUnitKeypads() {
        // 5ft 6in + 1ft 8&1/2in gives 6ft 14&1/2in, and carrying 12 inches into a foot makes 7ft
        // 2&1/2in.
        assertEquals("7ft 2&1/2in",
                press("5", FT, "6", IN, "+", "1", FT, "8", "&", "1", "/", "2", IN, "="));
        assertEquals("20ft\u00B2", press(CLEAR, CLEAR, "5", FT, TIMES, "4", FT, "="));
        assertEquals("144in\u00B2", press(CLEAR, "1", "4", "4", IN, IN2));
        // 144 square inches convert to 1 square foot, as 12 × 12 = 144.
        assertEquals("1ft\u00B2", press(FT2));
    }

    @Test
    public void dialogsSetFunctionPageTrigModeAndDecimals() {
        choose(R.id.calculator_extras_mathfunctions, "functions", CalculatorDataController.MATH_FUNCTION_TRIG);
        // In the starting angle mode sin 30 = 0.5, so angles are read as degrees.
        assertEquals("0.5", press("3", "0", SIN));
        // In these tests, list position 4 gives DEC3 and position 2 gives DEC1, and the display
        // switches to the new number of places at once.
        choose(R.id.calculator_extras_decimal, "decimals", 4);
        assertEquals("DEC3", ((Button) activity.findViewById(R.id.calculator_extras_decimal)).getText());
        assertEquals("0.500", display());
        choose(R.id.calculator_extras_trigmode, "trigmode", CalculatorDataController.TRIG_MODE_RAD);
        assertEquals("RAD", ((Button) activity.findViewById(R.id.calculator_extras_trigmode)).getText());
        // In radians, sin 30 is about −0.988 at three places.
        assertEquals("-0.988", press("3", "0", SIN));
    }

    @Test
    public void anErrorShowsUntilCleared() {
        // 1 ÷ 0 shows Error, and after that digits and operators leave the display unchanged until
        // CLEAR.
        assertEquals("Error", press("1", DIVIDE, "0", "="));
        assertEquals("Error", press("5", "+"));
        assertEquals("0", press(CLEAR));
        assertEquals("3", press("3"));
    }

    @Test
    public void stateSurvivesPauseAndNumberFormatAndTapOutsideCloses() throws Exception {
        // Leaves 1,234.5 + 9 pending with 9 in memory, so the restart must keep the operator, the
        // operand and the memory.
        press("1", "2", "3", "4", ".", "5", "+", "9", STORE);
        choose(R.id.calculator_extras_decimal, "decimals", 2);
        controller.pause().stop();
        // The number format is switched while the activity is stopped, which checks that resuming
        // reads the setting again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_number_format", "intl").commit();
        // With the singletons dropped, everything checked next must come from what the activity
        // stored while pausing.
        AppTestSupport.newProcess();
        controller.restart().resume();
        assertEquals(",", ((Button) activity.findViewById(R.id.calculator_button_decimal)).getText());
        assertEquals("DEC1", ((Button) activity.findViewById(R.id.calculator_extras_decimal)).getText());
        assertEquals("9,0", display());
        // The pending addition completes, 1,234.5 + 9 = 1,243.5, shown with the international
        // separators.
        assertEquals("1.243,5", press("="));
        assertEquals("9,0", press(CLEAR, RECALL));

        // A tap on the background outside the keypad finishes the activity.
        activity.findViewById(R.id.calculator_background).performClick();
        assertTrue(activity.isFinishing());
    }
}
