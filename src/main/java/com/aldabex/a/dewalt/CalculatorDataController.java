/*
 * Holds the calculator's one shared state and persists it through the default SharedPreferences.
 * That state is the value being entered, kept as a display string, plus the completed, error and
 * just-cleared flags, the memory, the decimal, trig and category settings, and the engine's
 * register array. Digit, fraction and unit keys edit mValue here and are accepted only if
 * validateValue's patterns match. Operators and functions are mapped through parallel lookup
 * tables to engine ids and passed to Engine.handleCalculatorKey together with mValue and the
 * registers. getUnitAtEndOfValue drives unit-aware backspace, entry and keypad page choice.
 * retrieveCalculatorState must run before formatNumber, because it is the only place
 * mDecimalSeparator is set.
 */
package com.aldabex.a.dewalt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculatorDataController {

	private static final String TAG = "CalculatorDataController";

	/**
	 * Preference keys: storeCalculatorState writes each persisted field under one of these and
	 * retrieveCalculatorState reads it back.
	 */
	private static final String PREF_VALUE = "pref_calculator_value";
	private static final String PREF_STACK = "pref_calculator_stack";
	private static final String PREF_COMPLETED = "pref_calculator_completed";
	private static final String PREF_ERROR = "pref_calculator_error";
	private static final String PREF_CLEARED = "pref_calculator_cleared";
	private static final String PREF_MEMORY = "pref_calculator_memory";
	private static final String PREF_DECSETTING = "pref_calculator_decsetting";
	private static final String PREF_TRIGMODE = "pref_calculator_trigmode";
	private static final String PREF_MATHCATEGORY = "pref_calculator_math_category";

	// Maximum number of digits in an entered value
	private static final int MAX_DIGITS = 12;

	public static final String CLEAR = "\uE008";
	public static final String BACKSPACE = "\u02FF";
	public static final String STORE = "\u16A4";
	public static final String RECALL = "\u16A5";
	public static final String SEND = "\uE031";

	/**
	 * Entry keys handled by number(); "&" and "/" build fractions such as 3&1/2, and the
	 * plus/minus entry equals SIGN.
	 */
	public static final String[] NUMBERS = {
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ",", "\u00B1", "&", "/"
	};

	// Unit key strings
	private static final String FT = "\u16B4";
	/**
	 * Area and volume keys are the base unit key followed by a suffix character; unit() compares
	 * against these exact two-character strings.
	 */
	private static final String FT2 = "\u16B4\u16BB";
	private static final String FT3 = "\u16B4\u16BC";
	private static final String FTIN = "\u16B5";	// feet and inches
	private static final String IN = "\u16B6";
	private static final String IN2 = "\u16B6\u16BB";
	private static final String IN3 = "\u16B6\u16BC";
	private static final String M = "\u16B7";
	private static final String M2 = "\u16B7\u16BB";
	private static final String M3 = "\u16B7\u16BC";
	private static final String CM = "\u16B8";
	private static final String CM2 = "\u16B8\u16BB";
	private static final String CM3 = "\u16B8\u16BC";
	private static final String MM = "\u16B9";
	private static final String MM2 = "\u16B9\u16BB";
	private static final String MM3 = "\u16B9\u16BC";

	// All unit keys
	public static final String[] UNITS = {
			FT, FT2, FT3, FTIN, IN, IN2, IN3, M, M2, M3, CM, CM2, CM3, MM, MM2, MM3
	};

	/**
	 * Matches any value containing a fraction character or a unit abbreviation; number() uses it
	 * to refuse a sign change on such values.
	 */
	private static final String unitRegex = "(.*)(&|\\/|ft|in|m|mm|cm)(.*)";

	private boolean				mCompleted;								// True if value is completed
	private boolean				mError;									// True if value is error
	/**
	 * Set from outside through setJustCleared; while true, clear() also resets the engine
	 * registers even in the middle of an entry.
	 */
	private boolean				mJustCleared;							// True if value was just cleared
	private String				mMemory;								// Value stored in memory
	/**
	 * Register array sized by Engine.STATE_LONGS, owned here and passed to every engine call; it
	 * is saved and restored as a string through stateToString and stateFromString.
	 */
	private long[]				mEngineState = new long[Engine.STATE_LONGS];	// State of engine
	private int					mDecimalSetting;						// Set decimal places. Set to -1 for floating decimal places
	public static final int		DECIMAL_FLOAT = -1; 					// Constant to set floating decimal places
	private int					mTrigMode;								// Trig mode
	public static final int		TRIG_MODE_RAD = 0; 						// Radian mode
	public static final int		TRIG_MODE_DEG = 1; 						// Degree mode

	public static final int		NO_SELECTION = -1;

	/**
	 * Only stored, returned and persisted by the code shown here.
	 */
	private int					mMathFunctionCategory;					// Which math function category is displayed?
	public static final int		MATH_FUNCTION_STANDARD = 0;
	public static final int		MATH_FUNCTION_UNITS = 1;
	public static final int 	MATH_FUNCTION_POWERS = 2;
	public static final int 	MATH_FUNCTION_LOGS = 3;
	public static final int 	MATH_FUNCTION_TRIG = 4;
	public static final int 	MATH_FUNCTION_HYPER = 5;
	// Functions view
	public static final int		FUNCTIONS_INDEX_STANDARD = MATH_FUNCTION_STANDARD * 4;		// These constants define the base
	public static final int		FUNCTIONS_INDEX_IMPERIAL = MATH_FUNCTION_UNITS * 4;			// index of each page of the custom
	public static final int 	FUNCTIONS_INDEX_POWERS = MATH_FUNCTION_POWERS * 4;			// keypad keys in mFunctions.
	public static final int 	FUNCTIONS_INDEX_LOGS = MATH_FUNCTION_LOGS * 4;
	public static final int 	FUNCTIONS_INDEX_TRIG = MATH_FUNCTION_TRIG * 4;
	public static final int		FUNCTIONS_INDEX_TRIG2 = 20;
	public static final int 	FUNCTIONS_INDEX_HYPER = 24;
	public static final int 	FUNCTIONS_INDEX_HYPER2 = 28;
	public static final int		FUNCTIONS_INDEX_UNITS_IN = 32;
	public static final int		FUNCTIONS_INDEX_UNITS_IN_FRAC = 36;
	public static final int		FUNCTIONS_INDEX_UNITS_IN_AREA = 40;
	public static final int		FUNCTIONS_INDEX_UNITS_IN_VOL = 44;
	public static final int		FUNCTIONS_INDEX_UNITS_FT = 48;
	public static final int		FUNCTIONS_INDEX_UNITS_FT_AREA = 52;
	public static final int		FUNCTIONS_INDEX_UNITS_FT_VOL = 56;
	public static final int		FUNCTIONS_INDEX_UNITS_FTIN = 60;
	public static final int		FUNCTIONS_INDEX_UNITS_INFTIN = 64;

	private String 				mDecimalSeparator;

	private static CalculatorDataController sCalculatorDataController;

    private Context 			mAppContext;

	private Engine				mEngine;

	private String				mValue;		// Current calculator value

	/**
	 * Lazily creates the one instance and keeps only the application context, so no activity is
	 * retained by the static field.
	 */
	public static CalculatorDataController get (Context context) {
		if (sCalculatorDataController == null) {
			sCalculatorDataController = new CalculatorDataController (context.getApplicationContext ());
		}

		return sCalculatorDataController;
	}

	/**
	 * mMemory and mDecimalSeparator stay null here; they get values only from
	 * retrieveCalculatorState.
	 */
	private CalculatorDataController (Context appContext) {
		mAppContext = appContext;

		mEngine = Engine.getInstance();

		// Initialize engine registers
		mEngine.initCalculator (mEngineState);

		// Initialize calculator variables
		mMathFunctionCategory = MATH_FUNCTION_STANDARD;
		mDecimalSetting = DECIMAL_FLOAT;
		mTrigMode = TRIG_MODE_DEG;
		mValue = "0";
		mCompleted = true;
		mError = false;
	}

	/**
	 * apply() commits asynchronously; engine registers are stored as the string stateToString
	 * produces.
	 */
	public void storeCalculatorState() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (mAppContext);
		SharedPreferences.Editor editor = settings.edit ();
		editor.putString(PREF_VALUE, mValue);
		String stack = mEngine.stateToString(mEngineState);
		editor.putString(PREF_STACK, stack);
		editor.putBoolean(PREF_COMPLETED, mCompleted);
		editor.putBoolean(PREF_ERROR, mError);
		editor.putBoolean(PREF_CLEARED, mJustCleared);
		editor.putString(PREF_MEMORY, mMemory);
		editor.putInt(PREF_DECSETTING, mDecimalSetting);
		editor.putInt(PREF_TRIGMODE, mTrigMode);
		editor.putInt(PREF_MATHCATEGORY, mMathFunctionCategory);
		editor.apply ();
	}

	/**
	 * On first run the defaults give "0", completed, degree mode and floating decimals; the engine
	 * state is restored last from the saved string, or from "" when nothing was stored.
	 */
	public void retrieveCalculatorState() {
		SharedPreferences settings  = PreferenceManager.getDefaultSharedPreferences (mAppContext);
		mValue = settings.getString(PREF_VALUE, "0");
		String stack = settings.getString(PREF_STACK, "");
		mCompleted = settings.getBoolean(PREF_COMPLETED, true);
		mError = settings.getBoolean(PREF_ERROR, false);
		mJustCleared = settings.getBoolean(PREF_CLEARED, false);
		mMemory = settings.getString(PREF_MEMORY, "0");
		mDecimalSetting = settings.getInt(PREF_DECSETTING, DECIMAL_FLOAT);
		mTrigMode = settings.getInt(PREF_TRIGMODE, TRIG_MODE_DEG);
		mMathFunctionCategory = settings.getInt(PREF_MATHCATEGORY, MATH_FUNCTION_STANDARD);
		mDecimalSeparator = PreferenceDataController.get(mAppContext).decimalSeparator();
		mEngine.stateFromString(stack, mEngineState);
	}

	public int getMathFunctionCategory() { return mMathFunctionCategory; }

	public void setMathFunctionCategory (int mathFunctionCategory) { mMathFunctionCategory = mathFunctionCategory; }

	//
	// Decimal setting is stored one lower than the global setting, so -1 means floating decimal places
	//
	public int getDecimalSetting() { return mDecimalSetting + 1; }

	/**
	 * The offset maps a global setting of 0 to -1 (DECIMAL_FLOAT) and 3 to 2; getDecimalSetting
	 * adds the one back.
	 */
	public void setDecimalSetting (int decimalSetting) { mDecimalSetting = decimalSetting - 1; }

	public int getTrigMode() { return mTrigMode; }

	public void setTrigMode (int trigMode) { mTrigMode = trigMode; }

	public void setJustCleared (boolean cleared) { mJustCleared = cleared; }

	public String getDecimalSeparator() { return mDecimalSeparator; }

	/**
	 * Marking the value completed makes the next digit start a new entry, and the value is also
	 * pushed into the engine as an operand.
	 */
	public void store () {
		mMemory = mValue;
		mCompleted = true;
		mEngine.enterNumber (mValue, mEngineState);
	}

	/**
	 * Memory defaults to "0" after retrieveCalculatorState when nothing was saved.
	 */
	public void recall () {
		mValue = mMemory;
		mCompleted = true;
		mEngine.enterNumber (mValue, mEngineState);
	}

	//
	// Returns immediate calculator value data
	//
	public boolean isError() { return mError; }

	//
	// Support for custom functions keypad.
	//
	private String[] mFunctions = { STORE, RECALL, "\u16A6", "\u16A7", FT, IN, "&", "/",
									"\u16A8", "x\u16BB", "\u16A9", "\u16AA", "\u16AB", "\u16AC",
									"\u16AD", "\u16AC\u16BA", "\u16AE", "\u16AF", "\u16B0",
									"\u03C0", "\u16AE\u16BA", "\u16AF\u16BA", "\u16B0\u16BA",
									"", "\u16B1", "\u16B2", "\u16B3", "\u03C0", "\u16B1\u16BA",
									"\u16B2\u16BA", "\u16B3\u16BA", "", FT, FTIN, "\u16B6\u16BB", "\u16B6\u16BC",
									"\u16B4", "\u16B5", "", "", "\u16B4\u16BB", "", "", "", "\u16B4\u16BC", "", "", "", "\u16B5",
									"\u16B6", "\u16B4\u16BB", "\u16B4\u16BC", "\u16B6\u16BB", "", "", "",
									"\u16B6\u16BC", "", "", "", "\u16B4", "\u16B6", "", "", "\u16B5", "\u16B6", "", "" };

	private int[] mFuncIds = {
							NO_SELECTION, NO_SELECTION, Engine.FuncId.FuncRecip.ordinal(), NO_SELECTION,
							Engine.FuncId.FuncFeet.ordinal(), Engine.FuncId.FuncInches.ordinal(), NO_SELECTION,
			                NO_SELECTION, NO_SELECTION, Engine.FuncId.FuncSquared.ordinal(),
			                Engine.FuncId.FuncSqrt.ordinal(), NO_SELECTION, Engine.FuncId.FuncLog.ordinal(),
			                Engine.FuncId.FuncLog10.ordinal(),
			                Engine.FuncId.FuncExp.ordinal(), Engine.FuncId.FuncALog10.ordinal(),
			                Engine.FuncId.FuncSin.ordinal(), Engine.FuncId.FuncCos.ordinal(), Engine.FuncId.FuncTan.ordinal(),
			                Engine.FuncId.FuncPi.ordinal(),
			                Engine.FuncId.FuncAsin.ordinal(), Engine.FuncId.FuncAcos.ordinal(), Engine.FuncId.FuncAtan.ordinal(), NO_SELECTION,
			                Engine.FuncId.FuncSinh.ordinal(), Engine.FuncId.FuncCosh.ordinal(), Engine.FuncId.FuncTanh.ordinal(),
			                Engine.FuncId.FuncPi.ordinal(),
			                Engine.FuncId.FuncAsinh.ordinal(), Engine.FuncId.FuncAcosh.ordinal(), Engine.FuncId.FuncAtanh.ordinal(),
			                NO_SELECTION, Engine.FuncId.FuncFeet.ordinal(),
			                Engine.FuncId.FuncFtIn.ordinal(),
			                Engine.FuncId.FuncInches.ordinal(), Engine.FuncId.FuncInches.ordinal(),
			                Engine.FuncId.FuncFeet.ordinal(), Engine.FuncId.FuncFtIn.ordinal(),
			                NO_SELECTION, NO_SELECTION, Engine.FuncId.FuncFeet.ordinal(),
			                NO_SELECTION, NO_SELECTION, NO_SELECTION, Engine.FuncId.FuncFeet.ordinal(),
			                NO_SELECTION, NO_SELECTION, NO_SELECTION, Engine.FuncId.FuncInches.ordinal(),
			                Engine.FuncId.FuncFtIn.ordinal(), Engine.FuncId.FuncFeet.ordinal(), Engine.FuncId.FuncFeet.ordinal(),
			                Engine.FuncId.FuncInches.ordinal(), NO_SELECTION, NO_SELECTION, NO_SELECTION,
			                Engine.FuncId.FuncInches.ordinal(), NO_SELECTION, NO_SELECTION, NO_SELECTION,
			                Engine.FuncId.FuncFeet.ordinal(), Engine.FuncId.FuncInches.ordinal(), NO_SELECTION,
			                NO_SELECTION, Engine.FuncId.FuncFeet.ordinal(), Engine.FuncId.FuncInches.ordinal(),
			                NO_SELECTION, NO_SELECTION
	};

	/**
	 * Returns null for an index outside the table and "" for blank slots.
	 */
	public String getFunctionName (int index) {
		String function = null;
		if (index >= 0 && index < mFunctions.length) {
			function = mFunctions[index];
		}
		return function;
	}

	//
	// Special functions
	//

	public void clear () {
		// During an entry, a first clear only resets the entered value and keeps pending engine
		// operations; the registers are wiped once the value is completed or flagged as just
		// cleared.
		if (mCompleted || mJustCleared) {
			mEngine.clearCalculator(mEngineState);
		}

		mError = false;
		mCompleted = false;
		mValue = "0";
	}

	/**
	 * Returns true only when the value is already "0" and there is nothing to delete.
	 */
	public boolean backspace () {
		boolean value = false;
		if (mValue.equals ("0")) {
			value = true;
		
		} else {
			// Have to watch out for unit / fraction characters
			
			// Determine the proper number of characters to remove at the end of the value string based on whether or not we are at the
			// end of a unit string.
			String unit = getUnitAtEndOfValue();
			// A trailing unit is removed as a whole: "12ft" loses "ft" giving "12", "3ft²" loses
			// all of "ft²", and "5ft 3in" becomes "5ft 3". Otherwise the placeholder's length
			// removes one character, and trim drops the space left before an inches part.
			if (unit == null) {
				unit = "1";
			}
			
			mValue = mValue.substring (0, mValue.length () - unit.length()).trim();
			// Any backspace on a completed result, or one that leaves nothing or a lone minus,
			// resets the display to "0".
			if (mCompleted || mValue.length () == 0 || mValue.equals ("-")) {
				mValue = "0";
			}

			mCompleted = false;
		}
		return value;
	}

	/**
	 * Returns true when the key is rejected. That includes a fraction key on a completed value, a
	 * sign change on a unit value, an entry already holding MAX_DIGITS digits, and any result
	 * validateValue refuses.
	 */
	public boolean number (String number) {
		boolean error = true;

		boolean insertBackSpace = false;
		if (number.equals ("&") || number.equals ("/")) {
			insertBackSpace = true;
		}

		// Toggles a leading minus by adding or removing the first character; a completed result is
		// first replaced by "0", giving "-0".
		if (number.equals (SIGN)) {
			// Don't allow sign change operation if this is a unit value.
			if (!mValue.matches (unitRegex)) {
				if (mCompleted) {
					mValue = "0";
				}

				if (mValue.contains ("-")) {
					mValue = mValue.substring (1); // remove - sign
				} else {
					mValue = "-" + mValue; // insert - sign
				}
				mCompleted = false;
				error = false;
			}

		} else {
			// A completed result is replaced by the new entry: "." or "," start from "0" to give
			// "0.", other keys start from an empty string, and a fraction key is refused outright.
			if (mCompleted) {
				if (insertBackSpace) {
					// Don't allow a fraction key on a completed value.
					return error;
				
				} else if (number.equals (".") || number.equals (",") || number.equals (SIGN)) {
					mValue = "0";

				} else {
					mValue = "";
				}
				mCompleted = false;
			}

			// A lone zero is replaced, not extended: "0" + "5" gives "5", "-0" + "7" gives "-7". A
			// fraction key turns the zero into 1, so "0" + "/" gives "1/" and "-0" + "&" gives
			// "-1&". A "." keeps the zero and yields "0.".
			if (mValue.equals ("0") || mValue.equals ("-0")) {
				int n = -1;
				try {
					n = Integer.parseInt (number);
				} catch (NumberFormatException e) {
				}

				if (n >= 0 && n <= 9) {
					mValue = mValue.substring (0, mValue.length () - 1);
				}

				if (insertBackSpace) {
					mValue = mValue.substring (0, mValue.length () - 1) + "1";
				}
			}

			// Only digits count toward the limit, so "1,234.5ft" counts 5; at 12 digits the key is
			// ignored and error stays true.
			Pattern p = Pattern.compile ("[^\\d]");
			String numbers = p.matcher (mValue).replaceAll ("");
			if (numbers.length() < MAX_DIGITS) {
				// A space is inserted after a unit so "5ft" + "3" becomes "5ft 3", which the
				// feet-and-inches pattern allows through \s*.
				if (getUnitAtEndOfValue() != null) {
					number = " " + number;
				}
				error = !validateValue (mValue + number);
			}
		}

		return error;
	}

	/**
	 * Returns true when the unit key is rejected or the engine reports an error.
	 */
	public boolean unit (String unit) {
		boolean error = false;
		String append = null;
		
		String unitAtEnd = getUnitAtEndOfValue();
		
		// Area and volume units are shown as a unit followed by a superscript character. Which superscript is appended
		// depends on the unit already at the end of the value and the unit key being entered.
		if (unitAtEnd == null) {
			// Leaves the value in entry state so number() keeps appending to it and formatNumber
			// shows the raw string.
			mCompleted = false; // need to replace mValue with appended unit value
			if (unit.equals (FT)) {
				append = "ft";
				
			} else if (unit.equals (IN)) {
				append = "in";
				
			} else if (unit.equals (M)) {
				append = "m";
				
			} else if (unit.equals (CM)) {
				append = "cm";
				
			} else if (unit.equals (MM)) {
				append = "mm";
			}
		} else if (unitAtEnd.equals ("ft")) {
			if (unit.equals (FT2)) {
				// Mathematical 'squared' character
				append =  "\u00B2";
			} else if (unit.equals (FT3)) {
				// Mathematical 'cubed' character
				append = "\u00B3";
			}
			
		} else if (unitAtEnd.equals ("in")) {
			if (unit.equals (IN2)) {
				// Mathematical 'squared' character
				append =  "\u00B2";
			} else if (unit.equals (IN3)) {
				// Mathematical 'cubed' character
				append =  "\u00B3";
			}
			
		} else if (unitAtEnd.equals ("m")) {
			if (unit.equals (M2)) {
				// Mathematical 'squared' character
				append =  "\u00B2";
			} else if (unit.equals (M3)) {
				// Mathematical 'cubed' character
				append =  "\u00B3";
			}
			
		} else if (unitAtEnd.equals ("cm")) {
			if (unit.equals (CM2)) {
				// Mathematical 'squared' character
				append =  "\u00B2";
			} else if (unit.equals (CM3)) {
				// Mathematical 'cubed' character
				append =  "\u00B3";
			}
			
		} else if (unitAtEnd.equals ("mm")) {
			if (unit.equals (MM2)) {
				// Mathematical 'squared' character
				append =  "\u00B2";
			} else if (unit.equals (MM3)) {
				// Mathematical 'cubed' character
				append =  "\u00B3";
			}
		}
		
		// When no suffix applies, the key goes to the engine instead: for "5ft" followed by IN,
		// unitAtEnd is "ft" and IN is neither FT2 nor FT3, so calculate(IN) finds IN at mFunctions
		// index 5 and runs FuncInches. FTIN and keys following a unit like "ft²" take the same
		// route.
		if (append != null) {
			// Append the unit or its superscript to the entered value.
			error = !validateValue (mValue + append);
		} else {
			error = calculate (unit);
		}
		
		return error;
	}

	/**
	 * Math operators are looked up before functions; a key found in neither is sent with mathOp
	 * false and funcId NO_SELECTION. The completed flag goes in a one-element array so the engine
	 * can change it, and result receives the new display value.
	 */
	public boolean calculate (String operator) {
		boolean mathOp = false;
		int i = Arrays.asList(mMathOps).indexOf (operator);
		int funcId = NO_SELECTION;
		if (i >= 0) {
			mathOp = true;
			funcId = mMathOpIds[i];
		} else {
			i = Arrays.asList(mFunctions).indexOf (operator);
			if (i >= 0) {
				funcId = mFuncIds[i];
			}
		}
		boolean[] completed = new boolean[1];
		completed[0] = mCompleted;
		StringBuilder result = new StringBuilder ("");
		// Engine settings, including degree versus radian mode, are applied only around this key
		// and restored right after it.
		mEngine.SetSettings (mTrigMode == TRIG_MODE_DEG, true,  false);
		mEngine.stateToString (mEngineState);
		boolean error = mEngine.handleCalculatorKey (mathOp, funcId, completed, mEngineState, mValue, result);
		mEngine.stateToString (mEngineState);
		mEngine.RestoreSettings ();

		mCompleted = completed[0];
		// On error the previous mValue is kept; mError stays set until clear() resets it.
		if (error) {
			mError = true;
		} else {
			mValue = result.toString();
		}

		return error;
	}

	/**
	 * Returns the base index of the unit keypad page for the current value. "12" gives IMPERIAL
	 * (4), "5ft 3in" gives FTIN (60), "12in" being entered gives IN (32), and "3/8in" or a
	 * completed inch value stays at IN_FRAC (36). "5ft" gives INFTIN (64) once completed and FT
	 * (48) while entered. Metric units, and ft or in values with any other suffix, give -1.
	 */
	public int getUnitKeypad () {
		int index = FUNCTIONS_INDEX_UNITS_IN_FRAC;

		String unit = getUnitAtEndOfValue ();
		if (unit == null) {
			index = FUNCTIONS_INDEX_IMPERIAL;
			
		} else if (unit.equals ("in")) {
			if (mValue.matches ("(.*)ft(.*)")) {
				index = FUNCTIONS_INDEX_UNITS_FTIN;
			} else if (mValue.matches("(.*)(&|\\/)(.*)") || mCompleted) {
				// Fall back to default
			} else {
				index = FUNCTIONS_INDEX_UNITS_IN;
			}
			
		} else {
			if (unit.equals ("ft")) {
				index = mCompleted ? FUNCTIONS_INDEX_UNITS_INFTIN : FUNCTIONS_INDEX_UNITS_FT;
			} else if (unit.equals ("ft\u00B2")) {
				index = FUNCTIONS_INDEX_UNITS_FT_AREA;
			} else if (unit.equals ("ft\u00B3")) {
				index = FUNCTIONS_INDEX_UNITS_FT_VOL;
				
			} else if (unit.equals ("in\u00B2")) {
				index = FUNCTIONS_INDEX_UNITS_IN_AREA;
			} else if (unit.equals ("in\u00B3")) {
				index = FUNCTIONS_INDEX_UNITS_IN_VOL;
			} else {
				index = -1;
			}
		}

		return index;
	}

	//
	// Validates a number based a pattern and stores it if validated.
	//
	private boolean validateValue (String value) {
		boolean validated = true;

		// This regex validates signs, exponent e and the decimal point. Also allows ',' characters.
		if (value.matches("^[-+]?[\\d,]*[.]?\\d*([eE][-+]?\\d{0,3})?$")) {
			mValue = value;
			
		// This regex validates optional feet followed by whole or fractional inches, e.g. 1&1/2 or 3/8in
		} else if (value.matches ("^(\\d*ft\\s*)?(\\d*|\\d+&\\d*|\\d+&\\d+\\/\\d*|\\d+&\\d+\\/\\d+in|\\d+in|\\d+\\/\\d*|\\d+\\/\\d+in)$")) {
			mValue = value;
		
		} else if (value.matches ("^[\\d,]*[.]?\\d*(ft|in|m|cm|mm)?(\u00B2|\u00B3)?$")) {
			mValue = value;
		
		} else {
			validated = false;
		}

		return validated;
	}
	
	// Calculator key constants
	private String[] mMathOps = { "+", "\u2212", "\u00D7", "\u00F7", "=", "(", ")", "\u16A8", "\u16AA", "\u16A7" };

	/**
	 * Parallel to mMathOps: the same index gives the Engine.MathOpId ordinal for that key.
	 */
	private int[] mMathOpIds = {
			Engine.MathOpId.OpAdd.ordinal(), Engine.MathOpId.OpSub.ordinal(), Engine.MathOpId.OpMul.ordinal(), Engine.MathOpId.OpDiv.ordinal(),
			Engine.MathOpId.OpEquate.ordinal(), Engine.MathOpId.OpLP.ordinal(), Engine.MathOpId.OpRP.ordinal(),
			Engine.MathOpId.OpPow.ordinal(), Engine.MathOpId.OpRoot.ordinal(), Engine.MathOpId.OpChPct.ordinal()
	};

	//
	// Returns the unit characters flag, if any, that is at the end of the value string.
	//
	private String getUnitAtEndOfValue () {
        // Anchored at the end, so "5ft 3" gives null while "3ft²" gives "ft²". For "5mm" the "m"
        // alternative fails at the anchor and backtracks to "mm".
        String unit = null;

        Pattern p = Pattern.compile ("((ft|in|m|mm|cm)(\u00B2|\u00B3)?)$");
        Matcher m = p.matcher (mValue);
        if (m.find()) {
            unit = m.group (1);
        }

        return unit;
    }

    //
    // Inserts thousands separators into the value being entered.
    //
    public String addThousandsSeparators () {
        String dewaltString;
        String value = mValue;

		if (value.length () == 0) {
			dewaltString = "";
			
		} else if (value.matches (".*ft[^\u00B2\u00B3]+|&|\\/")) {
			dewaltString = value;
			
		} else {
	        String separator = "";
	        String[] nonDecimalString = { value };
	        // The value is split at the first separator-like token: "1234567.89" gives "1234567"
	        // and "89", and "12345in" gives "12345" and an empty tail. "." is escaped because
	        // split takes a regex.
	        Pattern p = Pattern.compile ("(\\.|,|E|e|ft|in|mm|cm|m)");
	        Matcher m = p.matcher (value);
	        if (m.find ()) {
	            separator = m.group (1);
	            String splitWithRegEx = separator;
	            if (splitWithRegEx.equals (".")) {
	                splitWithRegEx = "\\.";
	            }
	            nonDecimalString = value.split (splitWithRegEx);
	        }
	
	        // Fractions such as "3&1/2" contain no separator, so the whole value is tested and
	        // left as is.
	        if ( nonDecimalString[0].matches("(.*)(&|\\/)(.*)")) {
	        	dewaltString = value;
				
	        } else {
				// The lookahead puts a comma before each run of three digits reaching the end of
				// the integer part, and \B stops a leading comma: "1234567" becomes "1,234,567".
				Pattern p2 = Pattern.compile ("\\B(?=(\\d{3})+(?!\\d))");
				String number = p2.matcher (nonDecimalString[0]).replaceAll (",");
				dewaltString = number + separator;
				if (nonDecimalString.length > 1) {
					dewaltString = dewaltString + nonDecimalString[1];
				}
			}
		}
        
        return dewaltString;
    }

    //
    // Formats current calculator value into a string representation respecting fraction and significant decimal places.
    //
    public String formatNumber() {
		String value;
        if (mCompleted) { // mCompleted is false while entering a value.
            value = mEngine.format(mValue, mDecimalSetting);
        } else {
            value = addThousandsSeparators ();
        }

		// Trim a leading zero feet part from feet and inches values.
		value = value.replaceAll("^0ft ", "");

		// Swap characters if using ',' as decimal separator.
        if (mDecimalSeparator.equals (",")) {
            value = value.replace (".", "~");
            value = value.replace (",", ".");
            value = value.replace ("~", ",");
        }

        return value;
    }

    /**
     * Plus/minus key, the same code point as the sign entry in NUMBERS; number() handles it as a
     * sign toggle.
     */
    private static final String SIGN = "\u00B1";
}
