/*
 * Checks the calculator's rules directly on the CalculatorDataController singleton, with no
 * screen. enter types a value such as "5ft 6in" key by key, and chain alternates values with
 * operator keys. Each key call returns true when it refuses the key, and the helpers turn that
 * into assertions or "Error".
 */
package com.aldabex.a.dewalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the calculator rests on: entry, units, the engine's arithmetic and its formatting. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorRulesTest {
    /**
     * Longer names must come before their prefixes: "mm" precedes "m", so "5mm" is read as one
     * millimetre key rather than two metre keys.
     */
    private static final String[][] UNIT_KEYS = {
            {"ft", "\u16B4"}, {"in", "\u16B6"}, {"mm", "\u16B9"}, {"cm", "\u16B8"}, {"m", "\u16B7"}};
    private CalculatorDataController c;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        c = CalculatorDataController.get(RuntimeEnvironment.getApplication());
        // Any stored state is loaded and then cleared, so each test starts from 0.
        c.retrieveCalculatorState();
        c.clear();
    }

    /** Types a value with the number and unit keys. */
    private String enter(String value) {
        // Remembers the last unit key so that a following superscript 2 or 3 can be sent as that
        // unit squared or cubed.
        String unitKey = null;
        for (int i = 0; i < value.length(); ) {
            String rest = value.substring(i);
            boolean unit = false;
            for (String[] u : UNIT_KEYS)
                if (rest.startsWith(u[0])) {
                    unitKey = u[1];
                    assertFalse(value, c.unit(unitKey));
                    i += u[0].length();
                    unit = true;
                    break;
                }
            if (unit) continue;
            // A minus sign goes to the sign key and spaces are skipped; for example, "5ft 6in"
            // sends 5, the ft key, 6, then the in key.
            char ch = value.charAt(i++);
            if (ch == '\u00B2' || ch == '\u00B3') assertFalse(c.unit(unitKey + (ch == '\u00B2' ? "\u16BB" : "\u16BC")));
            else if (ch != ' ') assertFalse(value, c.number(ch == '-' ? "\u00B1" : String.valueOf(ch)));
        }
        return c.formatNumber();
    }

    /** Enters a chain: values and operator keys in turn; returns the display, or "Error". */
    private String chain(String... items) {
        c.clear();
        for (int i = 0; i < items.length; i++) {
            if (i % 2 == 0) enter(items[i]);
            else if (c.calculate(items[i])) return "Error";
        }
        return c.isError() ? "Error" : c.formatNumber();
    }

    @Test
    public void entryIsValidated() {
        // A fraction in progress shows as typed, and after "1/" both & and a decimal point are
        // refused.
        assertEquals("1/", enter("1/"));
        assertTrue(c.number("&"));
        assertTrue(c.number("."));
        c.clear();
        assertEquals("123,456,789,012", enter("123456789012"));
        assertTrue(c.number("3"));
        c.clear();
        enter("5ft");
        assertTrue(c.number("\u00B1"));
        assertTrue(c.number("."));
    }

    @Test
    public void backspaceRemovesAWholeUnit() {
        // Backspace removes ft² in one step and then the digit. On a bare 0 it returns true,
        // because nothing is left to remove.
        enter("5ft\u00B2");
        assertFalse(c.backspace());
        assertEquals("5", c.formatNumber());
        assertFalse(c.backspace());
        assertEquals("0", c.formatNumber());
        assertTrue(c.backspace());
    }

    @Test
    public void unitKeypadsFollowTheValue() {
        // Each value selects its unit keypad page, and a metric value gets -1.
        String[] values = {"5", "5ft", "5in", "5ft 6in", "1/2in", "5ft\u00B2", "5in\u00B3", "5m"};
        int[] pages = {CalculatorDataController.FUNCTIONS_INDEX_IMPERIAL, CalculatorDataController.FUNCTIONS_INDEX_UNITS_FT,
                CalculatorDataController.FUNCTIONS_INDEX_UNITS_IN, CalculatorDataController.FUNCTIONS_INDEX_UNITS_FTIN,
                CalculatorDataController.FUNCTIONS_INDEX_UNITS_IN_FRAC, CalculatorDataController.FUNCTIONS_INDEX_UNITS_FT_AREA,
                CalculatorDataController.FUNCTIONS_INDEX_UNITS_IN_VOL, -1};
        for (int i = 0; i < values.length; i++) {
            c.clear();
            enter(values[i]);
            assertEquals(values[i], pages[i], c.getUnitKeypad());
        }
    }

    @Test
    public void unitArithmetic() {
        // The bare 2 is taken as inches: 66in − 2in = 64in = 5ft 4in.
        assertEquals("5ft 4in", chain("5ft 6in", "\u2212", "2", "="));
        assertEquals("3.5m", chain("3m", "+", "50cm", "="));
        assertEquals("24m\u00B3", chain("2m", "\u00D7", "3m", "\u00D7", "4m", "="));
        // m × m × m gives a volume, but m² × m² has no unit the calculator shows, so it gives
        // Error.
        assertEquals("Error", chain("2m\u00B2", "\u00D7", "3m\u00B2", "="));
        // Dividing feet by feet cancels the unit and leaves a bare 5.
        assertEquals("5", chain("10ft", "\u00F7", "2ft", "="));
        assertEquals("Error", chain("2", "\u00F7", "2ft", "="));
        assertEquals("Error", chain("1ft", "+", "1ft\u00B2", "="));
    }

    @Test
    public void conversionsByTheUnitsPowerAndFractionsToASixteenth() {
        enter("5ft");
        // A second unit key converts rather than appends, so 5ft becomes 60in, and the calculate
        // key that follows turns it into 5ft 0in.
        assertEquals("60in", enter("in"));
        c.calculate("\u16B5");
        assertEquals("5ft 0in", c.formatNumber());
        // One cubic foot is 12³ = 1728 cubic inches, so 1in³ is 1/1728 ≈ 0.000578703704ft³.
        assertEquals("0.000578703704ft\u00B3", chain("1in\u00B3", "\u16B4\u16BC"));
        // 1/3in ≈ 0.3333in is 5.33 sixteenths, which rounds to 5/16in.
        chain("1in", "\u00F7", "3", "=");
        c.calculate("\u16B5");
        assertEquals("5/16in", c.formatNumber());
        assertEquals("Error", chain("1ft\u00B2", "\u16B5"));
    }

    @Test
    public void chainIsLeftToRightWithOneLevelOfParentheses() {
        // Keys are worked left to right with no precedence: (2 + 3) × 4 = 20, not 14.
        assertEquals("20", chain("2", "+", "3", "\u00D7", "4", "="));
        enter("2");
        c.calculate("\u00D7");
        c.calculate("(");
        // A second opening parenthesis is refused, so nesting stops at one level.
        assertTrue(c.calculate("("));
        c.clear();
        enter("2");
        // Keys that calculate refuses, here the digits, are typed with enter instead, giving 2 ×
        // (1 + 3) = 8.
        for (String key : new String[] {"\u00D7", "(", "1", "+", "3", ")", "="})
            if (c.calculate(key)) enter(key);
        assertEquals("8", c.formatNumber());
        assertEquals("25", chain("100", "\u16A7", "125", "="));
        assertEquals("8", chain("2", "\u16A8", "3", "="));
        assertEquals("3", chain("27", "\u16AA", "3", "="));
    }

    @Test
    public void functionErrors() {
        assertEquals("Error", chain("-1", "\u16A9"));
        c.clear();
        assertEquals("Error", chain("0", "\u16AB"));
        c.clear();
        assertEquals("Error", chain("0", "\u16A6"));
        c.clear();
        assertEquals("Error", chain("2", "\u16AE\u16BA"));
    }

    @Test
    public void formattingWithDecimalsAndSeparators() {
        // In these checks a decimal setting of n shows n − 1 places, and 0 lets up to 12 places
        // through.
        enter("1234567.891");
        c.calculate("=");
        assertEquals("1,234,567.891", c.formatNumber());
        c.setDecimalSetting(3);
        assertEquals("1,234,567.89", c.formatNumber());
        c.setDecimalSetting(1);
        assertEquals("1,234,568", c.formatNumber());
        c.setDecimalSetting(0);
        assertEquals("0.333333333333", chain("1", "\u00F7", "3", "="));
        Engine engine = Engine.getInstance();
        assertEquals("1,500.00ft\u00B2", engine.format("1.5e3ft\u00B2", 2));
        assertEquals("3&1/2in", engine.format("3&1/2in", 2));
        assertEquals("1e+20", engine.format("1e20", -1));
        c.clear();
        assertEquals("5mm\u00B3", enter("5mm\u00B3"));
    }
}
