/*
 * Builds Note objects straight from JSON, with purchased set. It checks how note text becomes
 * input fields, result fields and HTML, and how the expressions in result fields are worked out.
 */
package com.aldabex.a.dewalt;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The template engine's rules, through Note as the note page drives it. */
@RunWith(RobolectricTestRunner.class)
public class NoteEngineTest {
    private static Note note(String contents, String meta) throws Exception {
        JSONObject json = new JSONObject().put("id", "t").put("version", 1).put("category", 1)
                .put("packs", "").put("purchased", true).put("contents", contents).put("note_metadata", meta);
        return new Note(json, false);
    }

    private static String calc(Note note, String inputs) throws Exception {
        return note.calculate("tmpdata=" + java.net.URLEncoder.encode(inputs, "UTF-8") + "&calc=auto");
    }

    @Test
    public void fieldsAreParsedFromTheLinesAndTheTitleIsLineOne() throws Exception {
        // Only bracketed names that start with a letter and hold no space become fields; [a
        // field], [1x] and the unclosed [c stay as text.
        Note note = note("  Fields  \n[a] and [b=a+1] not [a field] nor [1x] nor [c", "{}");
        // The title is the first line trimmed, though the HTML heading keeps its spaces.
        assertEquals("Fields", note.getTitle());
        assertEquals("{\"a\":\"\",\"b\":\"\"}", note.getNoteResults());
        assertEquals("{\"a\":\"2\",\"b\":\"3\"}", calc(note, "{\"a\":\"2\"}"));
        String html = note.convertStandardToHTML();
        assertEquals("<h2 class=\"note-title\">  Fields  </h2>\n<div class=\"note-line\">"
                + "<input type=\"text\" class=\"note-input\" data-name=\"a\"> and "
                + "<span class=\"note-result\" data-name=\"b\"></span> not [a field] nor [1x] nor [c</div>\n", html);
    }

    @Test
    public void textIsEscapedInTheHtml() throws Exception {
        assertEquals("<h2 class=\"note-title\">A &lt;b&gt; &amp; &quot;c&quot;</h2>\n",
                note("A <b> & \"c\"", "{}").convertStandardToHTML());
    }

    @Test
    public void precedenceParenthesesPowersAndFunctions() throws Exception {
        // With x = 3: p = 1 + 2·9 = 19, q = 3·3 = 9 and r = −(3²) = −9. s = √12 ≈ 3.4641, and t =
        // 2^(3^2) = 512 because ^ groups right to left. u = (19 − 9) − 1 = 9 because − groups left
        // to right.
        Note note = note("P\n[x][p=1+2*x^2][q=(1+2)*x][r=-x^2][s=sqrt(x*4)+pi*0][t=2^3^2][u=p-q-1]",
                "{\"decimal\":\"-1\"}");
        assertEquals("{\"x\":\"3\",\"p\":\"19\",\"q\":\"9\",\"r\":\"-9\",\"s\":\"3.46410161514\","
                + "\"t\":\"512\",\"u\":\"9\"}", calc(note, "{\"x\":\"3\"}"));
    }

    @Test
    public void blanksErrorsAndDecimals() throws Exception {
        // An empty b leaves q, and then r, blank. An unknown name or an unclosed parenthesis gives
        // Error. v uses a field defined after it and stays blank.
        Note note = note("E\n[a][b][q=a/b][r=q+1][s=a*2][t=a+zz][u=(a][v=later][later=a]",
                "{\"decimal\":\"2\",\"a\":\"1\"}");
        assertEquals("{\"a\":\"1\",\"b\":\"\",\"q\":\"\",\"r\":\"\",\"s\":\"2.00\",\"t\":\"Error\","
                + "\"u\":\"Error\",\"v\":\"\",\"later\":\"1.00\"}", calc(note, "{\"b\":\"\"}"));
        // b = 0 makes a/b an Error, which spreads to r, while s and later still work out.
        assertEquals("{\"a\":\"1\",\"b\":\"0\",\"q\":\"Error\",\"r\":\"Error\",\"s\":\"2.00\",\"t\":\"Error\","
                + "\"u\":\"Error\",\"v\":\"\",\"later\":\"1.00\"}", calc(note, "{\"b\":\"0\"}"));
        assertEquals("\"q\":\"\"", calc(note, "{\"b\":\"x1\"}").replaceAll(".*(\"q\":\"[^\"]*\").*", "$1"));
        // 2 / −3 ≈ −0.667, rounded to −0.67 at two places.
        assertEquals("\"s\":\"-0.67\"", calc(note("D\n[a][s=a/-3]", "{\"decimal\":\"2\"}"), "{\"a\":\"2\"}")
                .replaceAll(".*(\"s\":\"[^\"]*\").*", "$1"));
    }
}
