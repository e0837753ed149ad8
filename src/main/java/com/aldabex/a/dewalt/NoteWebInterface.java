/*
 * Exposes a small bridge to JavaScript in a note's web view. Calculate and clear requests go to
 * the current note of the owning NoteFragment, shared text goes to that fragment, and log messages
 * go to the debug log.
 */
package com.aldabex.a.dewalt;

import android.util.Log;
import android.webkit.JavascriptInterface;

@SuppressWarnings({"JavascriptInterface", "UnusedDeclaration"})
public class NoteWebInterface {
    private static final String TAG = "NoteWebInterface";
    NoteFragment mNoteFragment;

    NoteWebInterface(NoteFragment fragment) {
        mNoteFragment = fragment;
    }

    @JavascriptInterface
    public String calculate(String parameters) {
        return mNoteFragment.getNote().calculate(parameters);
    }

    @JavascriptInterface
    public String clear(String noteSource) {
        return mNoteFragment.getNote().clear(noteSource);
    }

    @JavascriptInterface
    public void sendNoteContents(String contents) {
        mNoteFragment.shareNoteContents(contents);
    }

    @JavascriptInterface
    public void log(String message) {
        Log.d(TAG, message);
    }
}
