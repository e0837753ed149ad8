/*
 * Reads and writes notes as JSON arrays using two files: a note file holding the notes and a data
 * file holding per-note user state. Each file is read from private storage when a copy exists
 * there, otherwise from the bundled assets. Loading then copies favorite, purchased and template
 * metadata from each data entry onto the note with the same id. Saving writes only the data file,
 * as an array of each note's toJSON().
 */
package com.aldabex.a.dewalt;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class NoteJSONSerializer
{
    private Context mContext;
    private String mNoteFilename;
    private String mDataFilename;

    public NoteJSONSerializer(Context c, String nf, String df)
    {
        mContext = c;
        mNoteFilename = nf;
        mDataFilename = df;
    }

    public void saveNotes(ArrayList<Note> notes) throws JSONException, IOException
    {
        JSONArray array = new JSONArray();
        for(Note n : notes)
        {
            array.put(n.toJSON());
        }
        Writer writer = null;
        try
        {
            // Overwrites the private data file; the finally block closes the writer even if
            // writing throws.
            OutputStream out = mContext.openFileOutput(mDataFilename, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(array.toString());
        }
        finally
        {
            if(writer != null) writer.close();
        }
    }

    public ArrayList<Note> loadNotes() throws IOException, JSONException
    {
        ArrayList<Note> notes = extractData(mNoteFilename, false);
        ArrayList<Note> data = extractData(mDataFilename, true);

        // Notes with no matching data entry, or every note when the data file is empty, keep the
        // state parsed from the note file.
        if(data.size() != 0)
        {
            for(Note n : notes)
            {
                Note temp = getNoteForId(data, n.getId());
                if(temp != null)
                {
                    n.setFavorite(temp.isFavorite());
                    n.setPurchased(temp.isPurchased());
                    n.setTemplateMetadata(temp.getTemplateMetadata());
                }
            }
        }

        return notes;
    }

    // Load note or data JSON
    private ArrayList<Note> extractData(String filename, boolean data)
        throws IOException, JSONException
    {
        ArrayList<Note> notes = new ArrayList<>();
        BufferedReader reader = null;
        try
        {
            InputStream in;
            File file = mContext.getFileStreamPath(filename);
            if(file.exists()) in = mContext.openFileInput(filename);
            else in = mContext.getAssets().open(filename);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                jsonString.append(line);
            }
            JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();
            for(int i=0; i<array.length(); i++)
            {
                // The data flag is passed to each Note constructor, so data-file entries are
                // parsed differently from full notes.
                notes.add(new Note(array.getJSONObject(i), data));
            }
        }
        catch(FileNotFoundException e)
        {
            // Nothing to do here
        }
        finally
        {
            if(reader != null) reader.close();
        }
        return notes;
    }

    /**
     * Returns the first entry with the given id, or null.
     */
    private Note getNoteForId(ArrayList<Note> data, String id)
    {
        for(Note note : data)
            if(note.getId().equals(id))
                return note;
        return null;
    }
}
