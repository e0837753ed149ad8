/*
 * Shows the notes for one category, one pack or a search query, and lets the user switch between
 * them with a three-segment control. The stored preferences hold the current state: selected id,
 * alternative id, pack flag and search query. Each control writes there first and then calls
 * updateNoteAdapter, which reads them back, fetches notes and swaps the adapter only when the list
 * differs. The third segment's picker dialog and the pack purchase dialogs report back through
 * onActivityResult. onResume also initialises storage and billing and may open the calculator,
 * except right after this fragment started one of its own activities.
 */
package com.aldabex.a.dewalt;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NoteListFragment extends ListFragment {
    private static final String TAG = "NoteListFragment";
    /**
     * Fragment-manager tags for the category picker and pack purchase dialogs shown from this
     * fragment.
     */
    private static final String DIALOG_CATEGORY = "categories";
    private static final String DIALOG_PACK = "packs";

    /**
     * Request codes passed to setTargetFragment so onActivityResult can tell which dialog
     * returned.
     */
    private static final int REQUEST_CATEGORY_SELECTION = 0;
    private static final int REQUEST_PACK_PURCHASED = 1;

    /**
     * Set just before this fragment starts the note, settings or calculator activity, so the next
     * onResume skips the one-time setup and the calculator auto-launch once, then clears itself.
     */
    private boolean mLeaveActivityButStayWithinEquals;
    /**
     * Last list handed to the adapter; updateNoteAdapter compares fresh results against it to
     * avoid rebuilding the adapter needlessly.
     */
    private ArrayList<Note> mNotes;

    private RadioButton mCategoryAll;
    private RadioButton mCategoryAlternative;
    private RadioButton mCategoryOther;

    private MenuItem mSearchItem;
    private LinearLayout mCategoryView;
    private LinearLayout mPurchaseView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        getActivity().setTitle(R.string.app_name);

        mLeaveActivityButStayWithinEquals = false;

        final String overflowDesc = getString(R.string.accessibility_overflow);
        final ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
        // Delayed by 100 ms so the action bar's overflow button exists before it is searched for;
        // isAdded guards against the fragment having been detached in the meantime.
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    ArrayList<View> outViews = new ArrayList<View>();
                    // The overflow button is found by its content description, matched against the
                    // accessibility string loaded above.
                    decor.findViewsWithText(outViews, overflowDesc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (!outViews.isEmpty()) {
                        try {
                            ImageButton overflow = (ImageButton)outViews.get(0);
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_menu_overflow);
                            // mutate() gives this drawable its own state, so the colour filter
                            // does not tint other users of the same resource.
                            drawable.mutate().setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_IN);
                            overflow.setImageDrawable(drawable);
                        } catch (Exception e) {
                            // None of this will break anything, so don't do anything if
                            // we fail. We get exceptions if the button type is wrong.
                        }
                    }
                }
            }
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.note_list_fragment, parent, false);

        // Segmented Control
        SegmentedGroup segmentedGroup = (SegmentedGroup) v.findViewById(R.id.category_segment_group);
        // Tints the segments with the app's primary and secondary colours.
        segmentedGroup.setTintColor(getResources().getColor(R.color.primary),
                getResources().getColor(R.color.secondary));

        // Purchase View
        mPurchaseView = (LinearLayout) v.findViewById(R.id.purchasing_view);

        // Category segmented control
        mCategoryView = (LinearLayout) v.findViewById(R.id.category_view);

        mCategoryAll = (RadioButton) v.findViewById(R.id.category_segmented_button1);
        mCategoryAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceDataController preferenceDataController = PreferenceDataController.get(getActivity());
                // Clearing the stored query makes updateNoteAdapter fall back to the category
                // filter instead of search results.
                preferenceDataController.storeSearchQuery(null);
                preferenceDataController.storeSelectedCategory(CategoryDataController.CATEGORY_ALL);
                updateNoteAdapter();
            }
        });

        mCategoryAlternative = (RadioButton) v.findViewById(R.id.category_segmented_button2);
        setAlternativeCategorySegmentedControl();
        mCategoryAlternative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceDataController preferenceDataController = PreferenceDataController.get(getActivity());
                preferenceDataController.storeSearchQuery(null);
                // The middle segment shows whatever category or pack was last chosen in the
                // picker, so selecting it re-selects that stored id.
                preferenceDataController.storeSelectedCategory(preferenceDataController.retrieveAlternativeCategory());
                updateNoteAdapter();
            }
        });

        mCategoryOther = (RadioButton) v.findViewById(R.id.category_segmented_button3);
        mCategoryOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryDataController categoryDataController = CategoryDataController.get(getActivity());
                PackDataController packDataController = PackDataController.get(getActivity());
                PreferenceDataController preferenceDataController = PreferenceDataController.get(getActivity());

                String title = getActivity().getResources().getString(R.string.category_picker_title);
                // Categories come first and packs follow in one list, so a dialog index below
                // categorySize is a category and the rest are packs.
                ArrayList<String> catList = categoryDataController.categoryList();
                ArrayList<String> packList = packDataController.packList();
                catList.addAll(packList);
                String[] list = catList.toArray(new String[catList.size()]);
                int categoryId = preferenceDataController.retrieveAlternativeCategory();
                int selectedIndex;
                if (preferenceDataController.isPack()) {
                    // Pack positions are offset by the number of categories, e.g. with 4
                    // categories a pack at pack index 2 is preselected as row 6.
                    selectedIndex = categoryDataController.categorySize();
                    selectedIndex += packDataController.indexForPackId(categoryId);
                    if (selectedIndex == -1) {
                        selectedIndex = -1;  // This is the default which may be usable.
                    }
                } else {
                    // For a plain category the dialog index is the category's own index; an
                    // unknown id maps to the dialog's no-selection marker.
                    selectedIndex = categoryDataController.indexForCategoryId(categoryId);
                    if (selectedIndex == CategoryDataController.CATEGORY_NONE) {
                        selectedIndex = SingleListDialogFragment.NO_SELECTION;  // This is the default which may be usable.
                    }
                }

                SingleListDialogFragment dialog = SingleListDialogFragment.newInstance(title, list, selectedIndex);
                FragmentManager fm = getActivity().getFragmentManager();
                // The target fragment and request code route the picked index back to
                // onActivityResult.
                dialog.setTargetFragment(NoteListFragment.this, REQUEST_CATEGORY_SELECTION);
                dialog.show(fm, DIALOG_CATEGORY);
            }
        });

        // Checks the radio button that matches the stored selection and loads the first list
        // before the view is returned.
        setSelectedSegmentControl();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so edits made in the note screen show up on return.
        updateNoteAdapter();

        if (mLeaveActivityButStayWithinEquals) {
            mLeaveActivityButStayWithinEquals = false;
        } else {
            // Force initialization of controllers and open storage
            PackDataController.get(getActivity());
            NoteDataController.get(getActivity());

            // Initialize in app billing for purchasing and restoring
            InAppBilling.get().init(getActivity(), this);

            // If the time gap is outside the acceptable limit and the preferences say we should
            // open to the calculator, open to the calculator.
            PreferenceDataController prefDC = PreferenceDataController.get(getActivity());
            boolean outsideGap = prefDC.isOutsideTimeGap();
            boolean launchCalculator = prefDC.isLaunchToCalculator();
            // The calculator opens automatically only when both the time-gap check and the
            // launch-to-calculator preference are true.
            if (outsideGap && launchCalculator) {
                launchCalculator();
            }
        }
    }

    @Override
    public void onPause() {
        // Notes are saved and the exit time recorded on every pause, including when this fragment
        // starts another activity.
        NoteDataController.get(getActivity()).save();

        PreferenceDataController prefDC = PreferenceDataController.get(getActivity());
        prefDC.storeExitDatetime();

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, so neither the picker nor the pack dialog
        // changes anything unless it returns OK.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CATEGORY_SELECTION) {
            // NO_SELECTION is the dialog's marker for "no selection"; the segments are then
            // re-synced with the stored preferences.
            int selection = data.getIntExtra(SingleListDialogFragment.EXTRA_SELECTION,
                    SingleListDialogFragment.NO_SELECTION);
            // The stored alternative, selected id and pack flag are all rewritten together below
            // so they stay consistent.
            PreferenceDataController preferenceDataController = PreferenceDataController.get(getActivity());
            if (selection == SingleListDialogFragment.NO_SELECTION) {
                // Cancelled.
                setSelectedSegmentControl();
            } else {
                CategoryDataController categoryDataController = CategoryDataController.get(getActivity());
                int categoryId;
                boolean isPack = false;
                int size = categoryDataController.categorySize();

                // Index split, e.g. with 5 categories and 3 packs the list has 8 rows; selection 3
                // is category 3, while selection 6 is pack 6 - 5 = 1.
                if (selection < size) {
                    Category category = categoryDataController.getCategory(selection);
                    if (category == null) {
                        // A missing category falls back to category 0.
                        category = categoryDataController.getCategory(0);
                    }
                    categoryId = category.getId();
                } else {
                    PackDataController packDataController = PackDataController.get(getActivity());
                    Pack pack = packDataController.getPack(selection - size);
                    if (pack == null) {
                        // A missing pack falls back to category 0, and the pack flag stays false.
                        Category category = categoryDataController.getCategory(0);
                        categoryId = category.getId();
                    } else {
                        categoryId = pack.getId();
                        isPack = true;
                    }
                }
                // The picked entry becomes both the alternative segment's target and the current
                // selection.
                preferenceDataController.storeAlternativeCategory(categoryId);
                preferenceDataController.storeSelectedCategory(categoryId);
                preferenceDataController.storePack(isPack);
                // Relabels the middle segment first, then checks it and reloads the list through
                // setSelectedSegmentControl.
                setAlternativeCategorySegmentedControl();
                setSelectedSegmentControl();
            }
        } else if (requestCode == REQUEST_PACK_PURCHASED) {
            // The note controller reloads its list so newly bought notes show as purchased before
            // the adapter is refreshed.
            NoteDataController.get(getActivity()).updateNoteList();
            updateNoteAdapter();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Marks the upcoming pause and resume as an internal trip so onResume skips setup.
        mLeaveActivityButStayWithinEquals = true;

        Note c = ((NoteAdapter)getListAdapter()).getItem(position);
        Intent i = new Intent(getActivity(), NoteActivity.class);
        // NoteActivity receives only the note id and looks the note up itself.
        i.putExtra(NoteFragment.EXTRA_NOTE_ID, c.getId());
        startActivity(i);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_note_list, menu);

        super.onCreateOptionsMenu(menu, inflater);

        // Apply secondary color to icons
        MenuItem calculatorItem = menu.findItem(R.id.menu_item_calculator);
        Drawable newCalcIcon = calculatorItem.getIcon();
        // Each menu icon drawable is mutated before tinting so the shared resource is not altered.
        newCalcIcon.mutate().setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_IN);
        calculatorItem.setIcon(newCalcIcon);

        mSearchItem = menu.findItem(R.id.menu_item_search);
        Drawable newIcon = mSearchItem.getIcon();
        newIcon.mutate().setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_IN);
        mSearchItem.setIcon(newIcon);

        // Expanding search hides the category bar; collapsing restores it, clears the stored query
        // and reloads the category view.
        mSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mCategoryView.setVisibility(View.VISIBLE);
                PreferenceDataController.get(getActivity()).storeSearchQuery(null);
                updateNoteAdapter();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mCategoryView.setVisibility(View.GONE);
                return true;
            }
        });

        // The action view is the platform SearchView declared in the menu resource.
        SearchView searchView = (SearchView)mSearchItem.getActionView();
        setSearchTextColor(searchView);
        setCloseSearchIcon(searchView);

        // Assumes current activity is the searchable activity
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        ComponentName name = getActivity().getComponentName();
        SearchableInfo searchInfo = searchManager.getSearchableInfo(name);
        // Wires the SearchView to this activity's searchable configuration so submitted queries go
        // to it.
        searchView.setSearchableInfo(searchInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every listed item counts as handled; only unknown ids are passed to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_item_calculator:
                launchCalculator();
                break;
            case R.id.menu_item_dewalt_resources:
                launchWebPage(getString(R.string.dewalt_resources_url));
                break;
            case R.id.menu_item_emails:
                launchWebPage(getString(R.string.dewalt_newsletter_url));
                break;
            case R.id.menu_item_tell_friend:
                // The friend message body has the app's store link formatted into it.
                String body = getString(R.string.dewalt_tell_friend_body, getString(R.string.dewalt_mp_url));
                sendMessage(getString(R.string.dewalt_tell_friend_subject),
                        body, null, R.string.dewalt_tell_friend_header);
                break;
            case R.id.menu_item_recover_purchases:
                resetPurchases();
                break;
            case R.id.menu_item_settings:
                mLeaveActivityButStayWithinEquals = true;
                Intent i = new Intent(getActivity(), PreferencesActivity.class);
                startActivity(i);
                break;
            case R.id.menu_item_contact_us:
                // The version stays "?" if the package lookup fails.
                String appVersion = "?";
                try {
                    Context context = getActivity();
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore error.
                }
                // The support body carries app name, version, device model, OS release and SDK
                // level.
                body = getString(R.string.contact_us_body, getString(R.string.app_name), appVersion,
                    Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
                // No subject is set here, so sendMessage leaves EXTRA_SUBJECT out.
                sendMessage(null, body, getString(R.string.contact_us_email),
                        R.string.contact_us_header);
                break;
            case R.id.menu_item_tutorial:
                launchWebPage(getString(R.string.dewalt_tutorial_url));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * mSearchItem is only assigned in onCreateOptionsMenu, so this works only after the menu has
     * been created.
     */
    public void showSearchView() {
        mSearchItem.expandActionView();
    }

    private void setSearchTextColor(SearchView searchView) {
        // SearchView does not expose its text field, so the platform's internal id is looked up by
        // name.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchPlate = (EditText) searchView.findViewById(searchPlateId);
        searchPlate.setTextColor(getActivity().getResources().getColor(R.color.secondary));
        // Makes the keyboard's action key a search button.
        searchPlate.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    private void setCloseSearchIcon(SearchView searchView) {
        try {
            // The close button is read from SearchView's private mCloseButton field through
            // reflection.
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            ImageView closeBtn = (ImageView)searchField.get(searchView);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_menu_clear);
            drawable.mutate().setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_IN);
            closeBtn.setImageDrawable(drawable);
        } catch (NoSuchFieldException e) {
            Log.e("SearchView", e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e("SearchView", e.getMessage(), e);
        }
    }

    private void resetPurchases() {
        // Restoring purchases means asking billing to query prices and owned purchases again, with
        // this fragment as the receiver.
        InAppBilling.get().queryPricesAndPurchases(this);
    }

    private void sendMessage(String subject, String body, String emailTo, int dialogText) {
        // A mailto: URI with ACTION_SENDTO limits the choice to email apps; recipient and subject
        // are added only when non-null.
        Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
        if (emailTo != null) {
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
        }
        if (subject != null) {
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        // The body is parsed as HTML, so markup in the string resources becomes styled text.
        i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("" + body));
        // The chooser's title comes from the dialogText string resource.
        i = Intent.createChooser(i, getString(dialogText));
        startActivity(i);
    }

    private void launchWebPage(String address) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with the parsed URL lets the system pick a browser.
        i.setData(Uri.parse(address));
        startActivity(i);
    }

    private void launchCalculator() {
        // Setting the flag stops the returning onResume from opening the calculator again.
        mLeaveActivityButStayWithinEquals = true;
        Intent i = new Intent(getActivity(), CalculatorActivity.class);
        startActivity(i);
    }

    /**
     * Labels the middle segment with the name of the stored alternative id, looked up among packs
     * or categories according to the pack flag. If no name is found, the selection and alternative
     * are reset to Favorites, the pack flag is cleared and the Favorites label is used.
     */
    private void setAlternativeCategorySegmentedControl() {
        PreferenceDataController preferenceDataController = PreferenceDataController.get(getActivity());
        int categoryId = preferenceDataController.retrieveAlternativeCategory();
        String categoryName;
        if (preferenceDataController.isPack()) {
            categoryName = PackDataController.get(getActivity()).getNameForPackId(categoryId);
        } else {
            categoryName = CategoryDataController.get(getActivity()).getNameForCategoryId(categoryId);
        }
        if (categoryName == null) {
            preferenceDataController.storeSelectedCategory(CategoryDataController.CATEGORY_FAVORITES);
            preferenceDataController.storeAlternativeCategory(CategoryDataController.CATEGORY_FAVORITES);
            preferenceDataController.storePack(false);
            categoryName = getString(R.string.category_favorites);
        }
        mCategoryAlternative.setText(categoryName);
    }

    private void setSelectedSegmentControl() {
        PreferenceDataController preferenceDataController = PreferenceDataController.get(getActivity());
        int categoryId = preferenceDataController.retrieveSelectedCategory();
        boolean categoryExists;
        boolean isAllCategory = false;
        // CATEGORY_ALL needs no lookup; any other id must still exist as a pack or category,
        // depending on the pack flag.
        if (categoryId == CategoryDataController.CATEGORY_ALL) {
            categoryExists = true;
            isAllCategory = true;
        } else if (preferenceDataController.isPack()) {
            categoryExists =  PackDataController.get(getActivity()).hasPackId(categoryId);
        } else {
            categoryExists = CategoryDataController.get(getActivity()).hasCategoryId(categoryId);
        }

        // A stale id, such as one for a pack or category no longer present, resets the state to
        // All with Favorites as the alternative.
        if (!categoryExists) {
            preferenceDataController.storeSelectedCategory(CategoryDataController.CATEGORY_ALL);
            preferenceDataController.storeAlternativeCategory(CategoryDataController.CATEGORY_FAVORITES);
            preferenceDataController.storePack(false);
            isAllCategory = true;
        }

        if (isAllCategory) {
            mCategoryAll.setChecked(true);
        } else {
            mCategoryAlternative.setChecked(true);
        }

        // Each call ends by reloading the list, so callers need not refresh it separately.
        updateNoteAdapter();
    }

    /**
     * Reads the stored query or selection, fetches matching notes and installs a new adapter only
     * when the controller reports a change. It also shows the purchase bar for packs that still
     * have unpurchased notes.
     */
    public void updateNoteAdapter() {
        Activity activity = getActivity();
        // Returns quietly when the fragment is not attached, since listeners may call this late.
        if (activity != null) {
            final NoteDataController noteDataController = NoteDataController.get(activity);
            ArrayList<Note> tempList;
            PreferenceDataController preferenceDataController = PreferenceDataController.get(activity);
            String query = preferenceDataController.retrieveSearchQuery();
            boolean isPack = false;
            // A stored search query takes precedence over the selected category.
            if (query != null) {
                tempList = noteDataController.searchNotes(query);
            } else {
                int category = preferenceDataController.retrieveSelectedCategory();
                // Notes are fetched as a pack only when the selection is not All and the pack flag
                // is set.
                if (category != CategoryDataController.CATEGORY_ALL && preferenceDataController.isPack()) {
                    isPack = true;
                } else {
                    isPack = false;
                }
                tempList = noteDataController.getNotes(category, isPack);
            }
            // The purchase bar's visibility is updated only inside this branch, so an unchanged
            // list keeps its previous state.
            if (noteDataController.noteListHasChanged(mNotes, tempList)) {
                // Need a new note list.
                mNotes = tempList;
                NoteAdapter adapter = new NoteAdapter(mNotes);
                setListAdapter(adapter);
                // The bar appears only for a pack view that still contains an unpurchased note.
                if (isPack && !noteDataController.allNotesPurchased(mNotes)) {
                    mPurchaseView.setVisibility(View.VISIBLE);
                    mPurchaseView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Purchase dialogs need loaded prices; without them the user gets a
                            // toast instead.
                            if (PackDataController.get(getActivity()).hasPrices()) {
                                FragmentManager fm = getActivity().getFragmentManager();
                                // The dialog is offered every pack referenced by the notes
                                // currently listed.
                                ArrayList<String> packs = noteDataController.packsForAllNotes(mNotes);
                                PackDialogFragment dialog = PackDialogFragment.newInstance(packs);
                                dialog.setTargetFragment(NoteListFragment.this, REQUEST_PACK_PURCHASED);
                                dialog.show(fm, DIALOG_PACK);
                            } else {
                                Toast.makeText(getActivity(), R.string.pack_no_prices, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    mPurchaseView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binds each note to a row with its title, an icon-font glyph for its category and a purchase
     * button that appears only for unpurchased notes.
     */
    private class NoteAdapter extends ArrayAdapter<Note> {
        public NoteAdapter(ArrayList<Note> notes) {
            // The resource id is 0 because getView inflates its own row layout.
            super(getActivity(), 0, notes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each field below is reset on every bind, including the
            // purchase button's visibility.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.note_list_item, null);
            }

            Note n = getItem(position);

            // Set values.
            TextView title = (TextView)convertView.findViewById(R.id.note_list_item_title);
            title.setText(n.getTitle());

            // The category glyph is drawn with a custom icon font loaded from the app's assets.
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "equalsicons-regular-webfont.ttf");
            CategoryDataController categoryDataController = CategoryDataController .get(getActivity());
            TextView category = (TextView)convertView.findViewById(R.id.note_list_item_category);
            category.setTypeface(font);
            String icon = categoryDataController.getIconForCategoryId(n.getCategory());
            // A category without an icon shows empty text rather than passing null to setText.
            if (icon == null) {
                icon = "";
            }
            category.setText(icon);

            Button purchase = (Button)convertView.findViewById(R.id.note_list_item_purchasable);
            if (n.isPurchased()) {
                purchase.setVisibility(View.GONE);
            } else {
                purchase.setVisibility(View.VISIBLE);

                // The note id is stored on the button, and the click handler reads it back from
                // the clicked view.
                purchase.setTag(n.getId());
                purchase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PackDataController.get(getActivity()).hasPrices()) {
                            FragmentManager fm = getActivity().getFragmentManager();
                            String uid = (String) v.getTag();
                            Note note = NoteDataController.get(getActivity()).getNote(uid);
                            // Unlike the purchase bar, this dialog offers only the packs of the
                            // single tapped note.
                            PackDialogFragment dialog = PackDialogFragment.newInstance(note.getPacks());
                            dialog.setTargetFragment(NoteListFragment.this, REQUEST_PACK_PURCHASED);
                            dialog.show(fm, DIALOG_PACK);
                        } else {
                            Toast.makeText(getActivity(), R.string.pack_no_prices, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            return convertView;
        }
    }
}
