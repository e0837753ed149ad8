/*
 * Holds the app's single in-memory list of notes, loaded once through NoteJSONSerializer when the
 * controller is first requested, and answers queries over that list. Filtering by category, pack
 * or favorite status, and text search, all place purchased notes ahead of unpurchased ones while
 * keeping the stored order within each group. Changes made to notes exist only in memory until
 * save() writes them back. updateNoteList() makes the next noteListHasChanged() call report a
 * change once.
 */
package com.aldabex.a.dewalt;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteDataController
{
    private static final String NOTE_FILENAME = "notes.json";
    private static final String DATA_FILENAME = "data.json";
    /**
     * Lazily created singleton that is built with the application context rather than the caller's
     * context.
     */
    private static NoteDataController sNoteDataController;

    private static final String TAG = "NoteDataController";
    /**
     * One-shot flag: updateNoteList sets it and the next noteListHasChanged call clears it.
     */
    private boolean mNoteListUpdateOverride;
    private Context mAppContext;
    private NoteJSONSerializer mSerializer;
    private ArrayList<Note> mNotes;

    /**
     * Creates the instance on the first call only; later calls ignore the context they pass. Not
     * synchronized.
     */
    public static NoteDataController get(Context c)
    {
        if (sNoteDataController == null)
        {
            sNoteDataController = new NoteDataController(c.getApplicationContext());
        }
        return sNoteDataController;
    }

    private NoteDataController(Context appContext)
    {
        mAppContext = appContext;
        mNoteListUpdateOverride = false;
        mSerializer = new NoteJSONSerializer(mAppContext, NOTE_FILENAME, DATA_FILENAME);
        try
        {
            // If loading throws for any reason, the controller starts with an empty list instead,
            // so mNotes is never left null.
            mNotes = mSerializer.loadNotes();
        }
        catch(Exception e)
        {
            mNotes = new ArrayList<>();
            Log.e(TAG, "Error loading notes: ", e);
        }
    }

    public void updateNoteList()
    {
        mNoteListUpdateOverride = true;
    }

    /**
     * Returns false instead of throwing when writing fails; the error is only logged.
     */
    public boolean save()
    {
        try
        {
            mSerializer.saveNotes(mNotes);
            return true;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error saving notes: ", e);
            return false;
        }
    }

    /**
     * In pack mode, category is passed to hasPack as a pack number. Otherwise CATEGORY_ALL and
     * CATEGORY_FAVORITES are checked before falling back to each note's own category. Example:
     * notes [A unpurchased, B purchased, C purchased] in one category come back as [B, C, A].
     */
    public ArrayList<Note> getNotes(int category, boolean isPack)
    {
        // Get purchased notes first, then append unpurchased notes
        ArrayList<Note> list = new ArrayList<>();
        ArrayList<Note> listNot = new ArrayList<>();
        if(isPack)
        {
            for (Note n : mNotes)
                if(n.hasPack(category))
                {
                    if(n.isPurchased()) list.add(n);
                    else listNot.add(n);
                }
        }
        else if(category == CategoryDataController.CATEGORY_ALL)
        {
            for (Note n : mNotes)
                if(n.isPurchased()) list.add(n);
                else listNot.add(n);
        }
        else if(category == CategoryDataController.CATEGORY_FAVORITES)
        {
            for (Note n : mNotes)
                if(n.isFavorite())
                {
                    if(n.isPurchased()) list.add(n);
                    else listNot.add(n);
                }
        }
        else
        {
            for(Note n : mNotes)
                if(category == n.getCategory())
                {
                    if(n.isPurchased()) list.add(n);
                    else listNot.add(n);
                }
        }
        // Appending the unpurchased group last produces the purchased-first order.
        list.addAll(listNot);
        return list;
    }

    public ArrayList<Note> searchNotes(String query)
    {
        ArrayList<Note> list = new ArrayList<>();
        ArrayList<Note> listNot = new ArrayList<>();
        // Quoting makes the query match literally, so characters such as "." or "(" are not read
        // as regex syntax; matching ignores case.
        String regex = Pattern.quote(query);
        for (Note n : mNotes)
        {
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(n.getContents());
            if(matcher.find())
                if(n.isPurchased()) list.add(n);
                else listNot.add(n);
        }
        list.addAll(listNot);
        return list;
    }

    /**
     * Compares ids position by position, so the same notes in a different order count as changed.
     * A pending override wins once and is then cleared, so the following call compares normally.
     */
    public boolean noteListHasChanged(ArrayList<Note> one, ArrayList<Note> two)
    {
        if(mNoteListUpdateOverride)
        {
            mNoteListUpdateOverride = false;
            return true;
        }
        else if(one == null || two == null || one.size() != two.size()) return true;
        else
        {
            for(int i=0; i<one.size(); i++)
            {
                String oneId = one.get(i).getId();
                String twoId = two.get(i).getId();
                if(!oneId.equals(twoId)) return true;
            }
            return false;
        }
    }

    /**
     * Linear scan by id; returns null when nothing matches.
     */
    public Note getNote(String noteId)
    {
        for(Note note : mNotes)
            if(note.getId().equals(noteId))
                return note;
        return null;
    }

    /**
     * An empty list yields true.
     */
    public boolean allNotesPurchased(ArrayList<Note> notes)
    {
        boolean isPurchased = true;
        for(Note note : notes)
            if(!note.isPurchased())
            {
                isPurchased = false;
                break;
            }
        return isPurchased;
    }

    /**
     * Returns the packs shared by every given note, starting from the first note's packs, so the
     * list must not be empty. Example: packs [1,2,3], [2,3], [3,4] leave [3]. The loop stops early
     * once nothing is left.
     */
    public ArrayList<String> packsForAllNotes(ArrayList<Note> notes)
    {
        ArrayList<String> packs = new ArrayList<>(notes.get(0).getPacks());
        for(Note note : notes)
        {
            if(packs.isEmpty()) break;
            // Iterates a copy so that removing from packs does not disturb the loop.
            ArrayList<String> temp = new ArrayList<>(packs);
            for(String pack : temp)
                if(!note.getPacks().contains(pack))
                    packs.remove(pack);
        }
        return packs;
    }

    public void purchaseNotesWithPackId(Integer uid, boolean purchase)
    {
        // Packs are held as strings, so the integer id is converted before matching; every note
        // listing that pack gets the given state.
        String pid = Integer.toString(uid);
        for(Note note : mNotes)
            if(note.getPacks().contains(pid))
                note.setPurchased(purchase);
    }

    /**
     * A note whose pack list is exactly one empty string is marked purchased; every other note is
     * marked unpurchased.
     */
    public void returnAllNotes()
    {
        for(Note note : mNotes)
        {
            ArrayList<String> packs = note.getPacks();
            if(packs.size() == 1 && packs.get(0).length() == 0) note.setPurchased(true);
            else note.setPurchased(false);
        }
    }
}
