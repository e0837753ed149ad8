/*
 * Shows one note, chosen by the id in the hosting activity's intent, in a WebView built from the
 * asset template note.html with its placeholders replaced by the note's data and the user's
 * preferences. Unpurchased notes show a purchase bar that opens a pack dialog. A local
 * "purchase-completed" broadcast redraws both the bar and the page. The page calls back into Java
 * through NoteWebInterface under the name "Android", which is how sharing obtains the current note
 * text. Pausing stores the exit time and saves every note; resuming may auto-launch the calculator
 * unless this fragment just opened it.
 */
package com.aldabex.a.dewalt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NoteFragment extends Fragment
{
    /**
     * Intent extra key for the note id; onCreate reads it from the activity's intent.
     */
    public static final String EXTRA_NOTE_ID = "com.aldabex.equals_wl.note_id";

    private static final String TAG = "NoteFragment";
    private static final int REQUEST_PACK_PURCHASED = 1;
    /**
     * Base URL for loadDataWithBaseURL, so relative references in the template resolve against the
     * app's assets.
     */
    private static final String BASE_URL = "file:///android_asset/";
    private static final String FILE_NOTE = "note.html";
    private static final String DIALOG_PACK = "packs";
    /**
     * Placeholders in note.html; showContents replaces every occurrence of each one.
     */
    private static final String REPLACE_CONTENTS = "<replaceme_contents>";
    private static final String REPLACE_METADATA = "<replaceme_metadata>";
    private static final String REPLACE_UID = "<replaceme_uid>";
    private static final String REPLACE_LAYOUT = "<replaceme_layout>";
    private static final String REPLACE_DECSETTING = "<replaceme_decsetting>";
    private static final String REPLACE_DECPLACES = "<replaceme_decplaces>";
    private static final String REPLACE_DATEFORMAT = "<replaceme_dateformat>";
    private static final String REPLACE_READONLY = "<replaceme_readonly>";

    private Note mNote;
    private WebView mContents;
    private LinearLayout mPurchaseView;
    /**
     * True after this fragment starts the calculator, so the next onResume skips the auto-launch
     * check once.
     */
    private boolean mLeaveActivityButStayWithinEquals;

    /**
     * Refreshes the bar's visibility and reloads the page, so the read-only flag follows the new
     * purchase state.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            showPurchaseView();
            showContents();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String noteId = getActivity().getIntent().getStringExtra(EXTRA_NOTE_ID);
        // getNote returns null for an unknown id, and mNote is used immediately below, so the
        // intent has to carry a valid id.
        mNote = NoteDataController.get(getActivity()).getNote(noteId);

        setHasOptionsMenu(true);

        getActivity().setTitle(mNote.getTitle());

        // Register to listen to completed purchases
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
            new IntentFilter("purchase-completed"));

        // Hack to customize overflow icon color
        final String overflowDesc = getString(R.string.accessibility_overflow);
        final ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
        // The lookup by content description is posted with a 100 ms delay so the action bar exists
        // by then. isAdded guards against the fragment having been removed in the meantime. Any
        // failure, such as the first match not being an ImageButton, is ignored and leaves the
        // default icon.
        decor.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(isAdded())
                {
                    ArrayList<View> outViews = new ArrayList<>();
                    decor.findViewsWithText(outViews, overflowDesc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if(!outViews.isEmpty())
                        try
                        {
                            // Assumes the first view with the overflow description is the overflow button
                            ImageButton overflow = (ImageButton) outViews.get(0);
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_menu_overflow);
                            // Mutating first keeps the tint from spreading to other users of the
                            // same drawable.
                            drawable.mutate().setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_IN);
                            overflow.setImageDrawable(drawable);
                        }
                        catch(Exception e)
                        {
                            // Do nothing
                        }
                }
            }
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.note_fragment, parent, false);

        // Turn on up caret and allowing it to be pressed
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        mPurchaseView = (LinearLayout) v.findViewById(R.id.note_purchasing);
        showPurchaseView();

        mContents = (WebView) v.findViewById(R.id.note_contents);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // From KitKat on, the WebView renders with a software layer.
            mContents.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        // Registers the "Android" bridge and enables JavaScript before showContents loads the
        // page, so page scripts can reach it.
        mContents.addJavascriptInterface(new NoteWebInterface(this), "Android");
        WebSettings webSettings = mContents.getSettings();
        webSettings.setJavaScriptEnabled(true);
        showContents();

        // Cleared here so a freshly created view starts with the auto-launch check active.
        mLeaveActivityButStayWithinEquals = false;

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Consumes the flag once. A return from the calculator this fragment opened skips the
        // check; any other resume launches the calculator only when both preferences are true.
        if(mLeaveActivityButStayWithinEquals)
        {
            mLeaveActivityButStayWithinEquals = false;
        }
        else
        {
            PreferenceDataController prefDC = PreferenceDataController.get(getActivity());
            boolean outsideGap = prefDC.isOutsideTimeGap();
            boolean launchCalculator = prefDC.isLaunchToCalculator();
            if(outsideGap && launchCalculator) launchCalculator();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        PreferenceDataController prefDC = PreferenceDataController.get(getActivity());
        // Records the exit time and then writes every note, so favorite changes made here are
        // saved when leaving the screen.
        prefDC.storeExitDatetime();

        NoteDataController.get(getActivity()).save();
    }

    @Override
    public void onDestroy()
    {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_note, menu);

        // Tint icon for calculator button
        MenuItem calculatorItem = menu.findItem(R.id.menu_item_calculator);
        Drawable newCalcIcon = calculatorItem.getIcon();
        // Mutated before tinting for the same reason as the overflow icon.
        newCalcIcon.mutate().setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_IN);
        calculatorItem.setIcon(newCalcIcon);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Exactly one of favorite and unfavorite is shown, based on the note's current state;
        // nothing changes unless both items are found.
        int favoriteIndex = indexForOptionId(menu, R.id.menu_item_favorite);
        int unfavoriteIndex = indexForOptionId(menu, R.id.menu_item_unfavorite);
        if(favoriteIndex != -1 && unfavoriteIndex != -1)
        {
            menu.getItem(favoriteIndex).setVisible(!mNote.isFavorite());
            menu.getItem(unfavoriteIndex).setVisible(mNote.isFavorite());
        }
    }

    /**
     * Returns the menu position of the item with the given id, or -1 when it is absent.
     */
    private int indexForOptionId(Menu menu, int searchItemId)
    {
        for(int i=0; i<menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            int itemId = item.getItemId();
            if(itemId == searchItemId) return i;
        }
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().finish();
                return true;
            case R.id.menu_item_calculator:
                launchCalculator();
                return true;
            case R.id.menu_item_share:
                // Evaluates note.contents(false) in the page and hands the result to the bridge's
                // sendNoteContents, so the text arrives asynchronously rather than being returned
                // here.
                mContents.loadUrl("javascript:Android.sendNoteContents(note.contents(false))");
                return true;
            case R.id.menu_item_favorite:
                // The change stays in memory until onPause saves the notes.
                mNote.setFavorite(true);
                return true;
            case R.id.menu_item_unfavorite:
                mNote.setFavorite(false);
                return true;
            case R.id.menu_item_help:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.dewalt_tutorial_url)));
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A click listener is attached only while the note is unpurchased. Clicking opens the pack
     * dialog with the note's packs and this fragment as its target, but only once
     * PackDataController has prices; otherwise it shows a toast.
     */
    private void showPurchaseView()
    {
        if(mNote.isPurchased())
        {
            mPurchaseView.setVisibility(View.GONE);
        }
        else
        {
            mPurchaseView.setVisibility(View.VISIBLE);
            mPurchaseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if(PackDataController.get(getActivity()).hasPrices())
                    {
                        FragmentManager fm = getActivity().getFragmentManager();
                        PackDialogFragment dialog = PackDialogFragment.newInstance(mNote.getPacks());
                        dialog.setTargetFragment(NoteFragment.this, REQUEST_PACK_PURCHASED);
                        dialog.show(fm, DIALOG_PACK);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.pack_no_prices, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * The read-only flag is "y" for unpurchased notes. Any exception, including a missing asset or
     * a getter returning null (String.replace rejects null), replaces the page with an error
     * message that includes the exception text.
     */
    private void showContents()
    {
        String html;
        try
        {
            PreferenceDataController preferenceDataController = PreferenceDataController.get(getActivity());
            html = getStringFromFile(FILE_NOTE);
            html = html.replace(REPLACE_CONTENTS, mNote.convertStandardToHTML());
            html = html.replace(REPLACE_METADATA, mNote.getNoteResults());
            html = html.replace(REPLACE_UID, mNote.getId());
            html = html.replace(REPLACE_LAYOUT, mNote.getLayout());
            html = html.replace(REPLACE_READONLY, mNote.isPurchased() ? "n" : "y");
            html = html.replace(REPLACE_DECSETTING, mNote.getDecSetting());
            html = html.replace(REPLACE_DECPLACES, preferenceDataController.decimalSeparator());
            html = html.replace(REPLACE_DATEFORMAT, preferenceDataController.dateFormat());
        }
        catch(Exception ex)
        {
            html = "<head></head><body>Error loading note: " + ex + "</body>";
        }
        mContents.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", "");
    }

    private void launchCalculator()
    {
        // Set before starting the calculator so the resume after coming back does not launch it
        // again.
        mLeaveActivityButStayWithinEquals = true;
        Intent i = new Intent(getActivity(), CalculatorActivity.class);
        startActivity(i);
    }

    /**
     * Opens a mail chooser with the note title as subject. The shared contents sit between the
     * start and end share texts, and the HTML is converted to styled text for the body.
     */
    public void shareNoteContents(String contents)
    {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
        i.putExtra(Intent.EXTRA_SUBJECT, mNote.getTitle());
        String s = "<div>" + getText(R.string.share_html_start) + "</div>" +
            "<div><br/></div>" +
            contents +
            "<div><br/></div>" +
            "<div><br/></div>" +
            "<div>" + getText(R.string.share_html_end) + "</div>";
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + s));
        i = Intent.createChooser(i, getString(R.string.share_header));
        startActivity(i);
    }

    public Note getNote()
    {
        return mNote;
    }

    /**
     * Reads the asset line by line and re-adds "\n" after each line, so the result always ends
     * with a newline; it throws if the asset cannot be opened.
     */
    private String getStringFromFile(String filename) throws Exception
    {
        InputStream is = getActivity().getAssets().open(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
        {
            sb.append(line).append("\n");
        }
        reader.close();
        is.close();
        return sb.toString();
    }
}
