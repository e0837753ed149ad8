/*
 * Runs a calculator screen in which every keypad press goes through one shared listener that reads
 * the button's label and passes it to keyPressed, which forwards it to the
 * CalculatorDataController and then redraws through update. The settings buttons open list dialogs
 * aimed back at this fragment, and onActivityResult stores the chosen index in the controller and
 * relabels the matching button. onResume reloads the stored calculator state and rebuilds every
 * label before the first update, and onPause stores the state again and releases the error sound.
 * Two programmable rows show function names for the chosen page, and update can overwrite one of
 * them with the current unit keypad.
 */
package com.aldabex.a.dewalt;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;

public class CalculatorFragment extends Fragment {

    /**
     * Fragment-manager tags for the three settings dialogs, one tag per dialog kind.
     */
    private static final String DIALOG_DECIMALS = "decimals";
    private static final String DIALOG_TRIGMODE = "trigmode";
    private static final String DIALOG_MATHFUNCTIONS = "functions";

    private static final String TAG = "CalculatorFragment";

    /**
     * Request codes passed to setTargetFragment; onActivityResult uses them to tell which setting
     * a dialog result belongs to.
     */
    private static final int REQUEST_DECIMAL = 0;
    private static final int REQUEST_TRIGMODE = 1;
    private static final int REQUEST_MATHFUNCTION = 2;

    private TextView mResult;
    private Button mEquals;
    private Button mLeftParentheses;
    private Button mRightParentheses;
    private Button mDecimals;
    private Button mDecimalSeparator;
    private Button mClear;
    private Button mTrigMode;
    private Button mMathFunctions;
    private TableRow mProgrammableRow1;
    private TableRow mProgrammableRow2;
    private Button mRecallToNote;

    /**
     * Created only when key clicks are enabled in onResume and left null otherwise, so every use
     * is guarded by mPlaySounds.
     */
    private MediaPlayer mErrorSound;
    private boolean mPlaySounds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.calculator_view_fragment, parent, false);
        CalculatorDataController.get(getActivity());

        //Set fonts
        Typeface font = Typeface.createFromAsset(getResources().getAssets(),
                "equalsicons-regular-webfont.ttf");

        //Prevent clicks from passing through the calculator outside of the buttons
        final TableLayout calcFrame = (TableLayout) v.findViewById(R.id.calculator_frame);
        // An empty handler consumes taps on the calculator body so they do not reach the
        // background listener below, which would close the activity.
        calcFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //Click outside calculator to dismiss
        final LinearLayout calculatorBackground = (LinearLayout) v.findViewById(R.id.calculator_background);
        calculatorBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the area around the calculator ends the hosting activity, which also
                // triggers onPause and saves the state.
                getActivity().finish();
            }
        });

        //Set the result text view
        mResult = (TextView) v.findViewById(R.id.calculator_text_view);

        //Set the decimals, trig mode and function buttons
        mDecimals = (Button) v.findViewById(R.id.calculator_extras_decimal);
        mDecimals.setTypeface(font);
        mDecimals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getFragmentManager();
                String title = getStringFromId(R.string.calculator_decimal_title);
                // Index 0 is the floating display and indexes 1 to 10 stand for 0 to 9 fixed
                // places, so the selected index is one more than the place count;
                // setViewWindowDecimalButton undoes that offset.
                String[] list = new String[]{getStringFromId(R.string.calculator_decimal_float),
                        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
                CalculatorDataController calculatorDataController =
                        CalculatorDataController.get(getActivity());
                // The current setting is passed so the dialog knows the existing choice, and
                // setTargetFragment routes the picked index back to onActivityResult under
                // REQUEST_DECIMAL.
                SingleListDialogFragment dialog =
                        SingleListDialogFragment.newInstance(title, list,
                                calculatorDataController.getDecimalSetting());
                dialog.setTargetFragment(CalculatorFragment.this, REQUEST_DECIMAL);
                dialog.show(fm, DIALOG_DECIMALS);
            }
        });

        mTrigMode = (Button) v.findViewById(R.id.calculator_extras_trigmode);
        mTrigMode.setTypeface(font);
        mTrigMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getFragmentManager();
                String title = getStringFromId(R.string.calculator_trigmode_title);
                String[] list = new String[]{getStringFromId(R.string.calculator_trigmode_rad),
                        getStringFromId(R.string.calculator_trigmode_deg)};
                CalculatorDataController calculatorDataController =
                        CalculatorDataController.get(getActivity());
                SingleListDialogFragment dialog =
                        SingleListDialogFragment.newInstance(title, list,
                                calculatorDataController.getTrigMode());
                dialog.setTargetFragment(CalculatorFragment.this, REQUEST_TRIGMODE);
                dialog.show(fm, DIALOG_TRIGMODE);
            }
        });

        mMathFunctions = (Button) v.findViewById(R.id.calculator_extras_mathfunctions);
        mMathFunctions.setTypeface(font);
        mMathFunctions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getFragmentManager();
                String title = getStringFromId(R.string.calculator_functions_title);
                // The order of these six labels must match the MATH_FUNCTION_ category values that
                // setButtonsForCategory switches on, because the chosen index is stored and
                // switched on directly.
                String[] list = new String[]{
                        getStringFromId(R.string.calculator_functions_standard),
                        getStringFromId(R.string.calculator_functions_units),
                        getStringFromId(R.string.calculator_functions_powers),
                        getStringFromId(R.string.calculator_functions_logs),
                        getStringFromId(R.string.calculator_functions_trig),
                        getStringFromId(R.string.calculator_functions_hyperbolic)
                };
                CalculatorDataController calculatorDataController =
                        CalculatorDataController.get(getActivity());
                SingleListDialogFragment dialog =
                        SingleListDialogFragment.newInstance(title, list,
                                calculatorDataController.getMathFunctionCategory());
                dialog.setTargetFragment(CalculatorFragment.this, REQUEST_MATHFUNCTION);
                dialog.show(fm, DIALOG_MATHFUNCTIONS);
            }
        });

        // The key sent to keyPressed is the button's visible label, so a label change changes
        // which operation runs. Blank programmable buttons are ignored, and a comma separator
        // label is turned into "." so both separator settings send the same key.
        View.OnClickListener keypadButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                String text = textView.getText().toString();
                if (text.length() != 0) {
                    if (text.equals(",")) text = ".";
                    keyPressed(text);
                }
            }
        };

        //Set programmable buttons
        mProgrammableRow1 = (TableRow) v.findViewById(R.id.calculator_row_p1);
        mProgrammableRow2 = (TableRow) v.findViewById(R.id.calculator_row_p2);
        // The loop counts only row 1's children but also reads row 2 at the same position, so row
        // 2 must have at least as many buttons as row 1.
        for (int i = 0; i < mProgrammableRow1.getChildCount(); i++) {
            Button buttonRow1 = (Button) mProgrammableRow1.getChildAt(i);
            buttonRow1.setTypeface(font);
            buttonRow1.setOnClickListener(keypadButtonListener);
            Button buttonRow2 = (Button) mProgrammableRow2.getChildAt(i);
            buttonRow2.setTypeface(font);
            buttonRow2.setOnClickListener(keypadButtonListener);
        }

        //Set the calculator number and math buttons
        mEquals = (Button) v.findViewById(R.id.calculator_button_equals);
        mEquals.setTypeface(font);
        mEquals.setOnClickListener(keypadButtonListener);

        mLeftParentheses = (Button) v.findViewById(R.id.calculator_button_ltparen);
        mLeftParentheses.setTypeface(font);
        mLeftParentheses.setOnClickListener(keypadButtonListener);

        mRightParentheses = (Button) v.findViewById(R.id.calculator_button_rtparen);
        mRightParentheses.setTypeface(font);
        mRightParentheses.setOnClickListener(keypadButtonListener);

        mDecimalSeparator = (Button) v.findViewById(R.id.calculator_button_decimal);
        mDecimalSeparator.setTypeface(font);
        mDecimalSeparator.setOnClickListener(keypadButtonListener);

        Button clearButton = (Button) v.findViewById(R.id.calculator_button_clear);
        clearButton.setTypeface(font);
        clearButton.setOnClickListener(keypadButtonListener);

        Button zeroButton = (Button) v.findViewById(R.id.calculator_button_0);
        zeroButton.setTypeface(font);
        zeroButton.setOnClickListener(keypadButtonListener);

        Button oneButton = (Button) v.findViewById(R.id.calculator_button_1);
        oneButton.setTypeface(font);
        oneButton.setOnClickListener(keypadButtonListener);

        Button twoButton = (Button) v.findViewById(R.id.calculator_button_2);
        twoButton.setTypeface(font);
        twoButton.setOnClickListener(keypadButtonListener);

        Button threeButton = (Button) v.findViewById(R.id.calculator_button_3);
        threeButton.setTypeface(font);
        threeButton.setOnClickListener(keypadButtonListener);

        Button fourButton = (Button) v.findViewById(R.id.calculator_button_4);
        fourButton.setTypeface(font);
        fourButton.setOnClickListener(keypadButtonListener);

        Button fiveButton = (Button) v.findViewById(R.id.calculator_button_5);
        fiveButton.setTypeface(font);
        fiveButton.setOnClickListener(keypadButtonListener);

        Button sixButton = (Button) v.findViewById(R.id.calculator_button_6);
        sixButton.setTypeface(font);
        sixButton.setOnClickListener(keypadButtonListener);

        Button sevenButton = (Button) v.findViewById(R.id.calculator_button_7);
        sevenButton.setTypeface(font);
        sevenButton.setOnClickListener(keypadButtonListener);

        Button eightButton = (Button) v.findViewById(R.id.calculator_button_8);
        eightButton.setTypeface(font);
        eightButton.setOnClickListener(keypadButtonListener);

        Button nineButton = (Button) v.findViewById(R.id.calculator_button_9);
        nineButton.setTypeface(font);
        nineButton.setOnClickListener(keypadButtonListener);

        Button signButton = (Button) v.findViewById(R.id.calculator_button_sign);
        signButton.setTypeface(font);
        signButton.setOnClickListener(keypadButtonListener);

        Button backspaceButton = (Button) v.findViewById(R.id.calculator_button_backspace);
        backspaceButton.setTypeface(font);
        backspaceButton.setOnClickListener(keypadButtonListener);

        Button addButton = (Button) v.findViewById(R.id.calculator_button_add);
        addButton.setTypeface(font);
        addButton.setOnClickListener(keypadButtonListener);

        Button subtractButton = (Button) v.findViewById(R.id.calculator_button_subtract);
        subtractButton.setTypeface(font);
        subtractButton.setOnClickListener(keypadButtonListener);

        Button multiplyButton = (Button) v.findViewById(R.id.calculator_button_multiply);
        multiplyButton.setTypeface(font);
        multiplyButton.setOnClickListener(keypadButtonListener);

        Button divideButton = (Button) v.findViewById(R.id.calculator_button_divide);
        divideButton.setTypeface(font);
        divideButton.setOnClickListener(keypadButtonListener);

        return v;
    }

    @Override
    public void onResume() {

        // The sound setting is read again on every resume so a change made in preferences takes
        // effect when the user returns.
        mPlaySounds =
                PreferenceDataController.get(getActivity()).hasKeyClicks();
        mErrorSound = null;
        if (mPlaySounds) {
            mErrorSound = MediaPlayer.create(getActivity(), R.raw.error);
        }

        //Set the calculator's current state
        CalculatorDataController calculatorDataController =
                CalculatorDataController.get(getActivity());
        // Stored state must be loaded before the getters below are read, or the buttons would show
        // values from before the reload.
        calculatorDataController.retrieveCalculatorState();
        setViewWindowDecimalButton(calculatorDataController.getDecimalSetting());
        setViewWindowTrigModeButton(calculatorDataController.getTrigMode());
        setDecimalSeparatorButton(calculatorDataController.getDecimalSeparator());
        setButtonsForCategory(calculatorDataController.getMathFunctionCategory());

        // Runs after setButtonsForCategory so the unit keypad labels from update replace the
        // freshly set row instead of being overwritten by it.
        update();

        super.onResume();
    }

    @Override
    public void onPause() {

        // The player exists only when sounds were on at resume; exceptions while releasing it are
        // swallowed so that pausing always continues to storing the state.
        if (mPlaySounds) {
            try {
                mErrorSound.reset();
                mErrorSound.release();
            } catch (Exception ex) {
            }
        }

        PreferenceDataController prefDC =
                PreferenceDataController.get(getActivity());
        // The exit time is recorded in preferences before the calculator state is stored.
        prefDC.storeExitDatetime();

        CalculatorDataController.get(getActivity()).storeCalculatorState();

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        // NO_SELECTION means the dialog returned no selection, and the settings are left unchanged.
        int selection = data.getIntExtra(SingleListDialogFragment.EXTRA_SELECTION,
                SingleListDialogFragment.NO_SELECTION);
        if (selection == SingleListDialogFragment.NO_SELECTION) return;

        CalculatorDataController calculatorDataController =
                CalculatorDataController.get(getActivity());

        if (requestCode == REQUEST_DECIMAL) {
            calculatorDataController.setDecimalSetting(selection);
            // Decimal selection 0 shows the float label and selection n shows n - 1 places.
            setViewWindowDecimalButton(selection);
            // The decimal setting changes how the result is shown, so it needs a redraw here.
            update();
        } else if (requestCode == REQUEST_TRIGMODE) {
            // Only the mode button is relabelled here; the display is not redrawn.
            calculatorDataController.setTrigMode(selection);
            setViewWindowTrigModeButton(selection);
        } else if (requestCode == REQUEST_MATHFUNCTION) {
            calculatorDataController.setMathFunctionCategory(selection);
            setButtonsForCategory(selection);
            // The new page's labels cover the unit row; update() puts the unit labels back.
            update();
        }
    }

    /**
     * Looks up text through the hosting activity's resources, so it works only while the fragment
     * is attached.
     */
    private String getStringFromId(int stringId) {
        return getActivity().getResources().getString(stringId);
    }

    private void setViewWindowDecimalButton(int selection) {
        // Example: selection 0 gives the calc_flt text, and selection 3 gives the calc_dec text
        // followed by 2.
        mDecimals.setText((selection == 0) ? getStringFromId(R.string.calc_flt) :
                getStringFromId(R.string.calc_dec) + (selection - 1)
        );
    }

    private void setViewWindowTrigModeButton(int selection) {
        // Any value other than TRIG_MODE_DEG is shown as radians.
        mTrigMode.setText((selection == CalculatorDataController.TRIG_MODE_DEG) ? getStringFromId(R.string.calc_deg)
                : getStringFromId(R.string.calc_rad));
    }

    private void setDecimalSeparatorButton(String setting) {
        mDecimalSeparator.setText(setting);
    }

    /**
     * Each page fills row 1 and row 2 with two consecutive blocks of function names; the standard
     * page puts the imperial block on row 2 and the units page puts it on row 1, which is the
     * placement update depends on. An unmatched category leaves the labels unchanged.
     */
    private void setButtonsForCategory(int category) {
        switch (category) {
            case CalculatorDataController.MATH_FUNCTION_STANDARD:
                setProgrammableButtons(CalculatorDataController.FUNCTIONS_INDEX_STANDARD, CalculatorDataController.FUNCTIONS_INDEX_IMPERIAL);
                break;
            case CalculatorDataController.MATH_FUNCTION_UNITS:
                setProgrammableButtons(CalculatorDataController.FUNCTIONS_INDEX_IMPERIAL, CalculatorDataController.FUNCTIONS_INDEX_POWERS);
                break;
            case CalculatorDataController.MATH_FUNCTION_POWERS:
                setProgrammableButtons(CalculatorDataController.FUNCTIONS_INDEX_POWERS, CalculatorDataController.FUNCTIONS_INDEX_LOGS);
                break;
            case CalculatorDataController.MATH_FUNCTION_LOGS:
                setProgrammableButtons(CalculatorDataController.FUNCTIONS_INDEX_LOGS, CalculatorDataController.FUNCTIONS_INDEX_TRIG);
                break;
            case CalculatorDataController.MATH_FUNCTION_TRIG:
                setProgrammableButtons(CalculatorDataController.FUNCTIONS_INDEX_TRIG, CalculatorDataController.FUNCTIONS_INDEX_TRIG2);
                break;
            case CalculatorDataController.MATH_FUNCTION_HYPER:
                setProgrammableButtons(CalculatorDataController.FUNCTIONS_INDEX_HYPER, CalculatorDataController.FUNCTIONS_INDEX_HYPER2);
                break;
        }
    }

    /**
     * Button i of a row gets function name start + i, so a start of 10 labels the row with names
     * 10, 11, 12 and so on. A start of -1 leaves that row as it is, which lets update replace only
     * one row.
     */
    private void setProgrammableButtons(int row1, int row2) {
        CalculatorDataController calculatorDataController =
                CalculatorDataController.get(getActivity());

        if (row1 != -1) {
            for (int i = 0; i < mProgrammableRow1.getChildCount(); i++) {
                Button button = (Button) mProgrammableRow1.getChildAt(i);
                button.setText(calculatorDataController.getFunctionName(row1 + i));
            }
        }
        if (row2 != -1) {
            for (int i = 0; i < mProgrammableRow2.getChildCount(); i++) {
                Button button = (Button) mProgrammableRow2.getChildAt(i);
                button.setText(calculatorDataController.getFunctionName(row2 + i));
            }
        }
    }

    private void keyPressed(String key) {

        CalculatorDataController calculatorDataController =
                CalculatorDataController.get(getActivity());

        // While the controller is in error, every key except CLEAR is refused with the error sound
        // and nothing else happens, not even a redraw, so only CLEAR can leave the error state.
        if (calculatorDataController.isError() && !key.equals(CalculatorDataController.CLEAR)) {
            if (mPlaySounds) {
                try {
                    mErrorSound.start();
                } catch (Exception ex) {
                    Log.e(TAG, "error sound exception");
                }
            }
            return;
        }

        boolean error = false;

        // Keys are checked in a fixed order: digits, units, clear, backspace, recall, store. Any
        // other label is treated as an operator or function and passed to calculate, so a new
        // button label that matches none of these ends up there.
        if (Arrays.asList(CalculatorDataController.NUMBERS).contains(key)) {
            error = calculatorDataController.number(key);
        } else if (Arrays.asList(CalculatorDataController.UNITS).contains(key)) {
            error = calculatorDataController.unit(key);
        } else if (key.equals(CalculatorDataController.CLEAR)) {
            calculatorDataController.clear();
        } else if (key.equals(CalculatorDataController.BACKSPACE)) {
            error = calculatorDataController.backspace();
        } else if (key.equals(CalculatorDataController.RECALL)) {
            calculatorDataController.recall();
            update();
        } else if (key.equals(CalculatorDataController.STORE)) {
            calculatorDataController.store();
        } else {
            error = calculatorDataController.calculate(key);
        }

        // Records for the controller whether the last key was CLEAR, so a second CLEAR can be told
        // apart from the first.
        calculatorDataController.setJustCleared(key.equals(CalculatorDataController.CLEAR));

        //If there was an error, play the error sound
        if (error && mPlaySounds) {
            try {
                mErrorSound.start();
            } catch (Exception ex) {
                Log.e(TAG, "error sound exception");
            }
        }
        update();

    }

    /**
     * Redraws the result line from the controller and then puts the unit labels back on whichever
     * programmable row holds the unit keypad on the current page.
     */
    private void update() {

        CalculatorDataController calculatorDataController =
                CalculatorDataController.get(getActivity());
        String displayStr;
        // In the error state the number is not formatted; the localized error text is shown
        // instead.
        if (calculatorDataController.isError()) {
            displayStr = getActivity().getString(R.string.calc_error);
        } else {
            displayStr = calculatorDataController.formatNumber();
        }
        mResult.setText(displayStr);

        //Set the unit display on the programmable keys using the current unit type
        int unitKeypad = calculatorDataController.getUnitKeypad();
        if (unitKeypad != -1) {
            int currentKeyboard = calculatorDataController.getMathFunctionCategory();
            if (currentKeyboard == CalculatorDataController.MATH_FUNCTION_STANDARD)
                setProgrammableButtons(-1, unitKeypad);
            else if (currentKeyboard == CalculatorDataController.MATH_FUNCTION_UNITS)
                setProgrammableButtons(unitKeypad, -1);
        }

    }
}
