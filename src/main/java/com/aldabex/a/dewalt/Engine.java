package com.aldabex.a.dewalt;

/**
 * Engine is a wrapper around the DeWalt native engine,
 * making it accessible via the Java Native Interface.
 */
public class Engine
{
    /**
     * The static block below runs once, on first use of the class, so every native call after it
     * can assume the library is linked.
     */
    private static final String TAG = "Engine";
    private static Engine _instance = null;

    // The number of long ints in the state of the calculator.
    public static final int STATE_LONGS = 6;

    // Load the native code shared library.
    static
    {
        try
        {
            System.loadLibrary("shim");
        }
        catch (UnsatisfiedLinkError e)
        {
            System.err.println("Native code library failed to load.\n" + e);
            // The process ends here; otherwise every native method would throw
            // UnsatisfiedLinkError at its first call.
            System.exit(1);
        }
    }


    // ****** Public methods ******

    private Engine() {}

    /**
     * Creates the single instance lazily and runs the native Initialize on the first call only,
     * before the instance is returned.
     */
    public static Engine getInstance()
    {
        if (_instance == null)
        {
            _instance = new Engine();
            _instance.Initialize();
        }

        return _instance;
    }

    /**
     * This method checks whether expression result is an error.
     *
     * @param value The calculated value
     * @return true if expression is an error, otherwise false
     */
    public boolean isError(String value)
    {
        // Matches "error" anywhere in the value and in any case, so "Parse ERROR" gives true; a
        // null value throws NullPointerException.
        return value.toLowerCase().contains("error");
    }

    /**
     * An empty value is never an error; otherwise it is an error when the expression contains it,
     * e.g. expression "1+x" with value "x" gives true.
     */
    public boolean isError(String expression, String value)
    {
        if (value.length() == 0) {
            return false;
        }

        if (expression.contains(value)) {
            return true;
        }

        return false;
    }


    // ****** Public natives ******

    public native void Initialize();

    public native void SetSettings(boolean degrees, boolean fractions, boolean bondSetting);

    public native void RestoreSettings();

    public native String Format(String number, int decPlaces, int decSetting);

    public native String ParseUserTable(String value, int result);

    public native String Compute(String expr, int decPlaces, int decSetting);

    public native String ExprErrMsg(int exprErr);

    public native String ReprintValue(String value, int fracSetting, int unit1, int unit2, int prefix1, int prefix2, int pi, int rt, int xy, int div, int base, int writeComp, boolean wrap, boolean htmlFormat);

    public native String GetVars(String value);

    public native void SetVariableValue(long hExpr, String text);

    public native String Solve(String expr, int fraccion, int decSetting, boolean returnVars);

    public native long ExprFindVar(long hExpr, String name);

    public native int ExecuteRPN(String tokens, String vars, StringBuilder results, StringBuilder err, boolean convertDegrees, int sigDigits, int fracSetting, int unit1, int unit2, int prefix1, int prefix2, int pi, int rt, int xy, int div, int base, int writeComp, int isDegrees);


    // ****** Calculator natives ******

    public native String stateToString(long[] state);

    /**
     * Reads the string form made by stateToString back into the given state array.
     */
    public native void stateFromString(String stateString, long[] state);

    public native String compile_template(String userDefinedTemplate);

    public native void initCalculator(long[] state);

    public native void clearCalculator(long[] state);

    public native boolean handleCalculatorKey(boolean mathOp, int keyId, boolean[] completed, long[] state,
                                              String value, StringBuilder result);

    /**
     * Returns the template variable values for a note.
     *
     * @param userDefinedNote The note (as a normal note format).
     * @param templateMetadata The template variable values.
     * @param variableData The template variable names, types, and ranges.
     * @return String containing the variable values for the note.
     */
    public native String getTemplateData(String userDefinedNote, String templateMetadata, String variableData);

    /**
     * Applies user input values to a note.
     *
     * @param userDefinedNote The note (as a normal note format).
     * @param userInputValues The user input variable values.
     * @param outputVarName The button that triggered the calculation.
     * @param outputIdx Index 0 receives the index of that button.
     * @return The updated note.
     */
    public native String setTemplateData(String userDefinedNote, String userInputValues, String outputVarName, int[] outputIdx);

    public native String getVarsMeta(String userDefinedNote, String templateMetadata);

    /**
     * Computes a new template result.
     *
     * @param userDefinedNote The (standard format) note to calculate results for.
     * @param userDefinedNoteMeta The (standard format) note's metadata.
     * @param templateMetadata The note's variable metadata.
     * @param changedVars The button that triggered the calculation.
     * @param newVarData Receives the new template metadata.
     * @param error Receives an error message.
     * @return The calculated note.
     */
    public native String calculate(String userDefinedNote, String userDefinedNoteMeta, String templateMetadata, String
            changedVars, int cursorIdx, int mode, StringBuilder newVarData, int[] cursorPos, int[] changeFlag,
                                           StringBuilder error);

    // Enters a number key into the calculator state.
    public native void enterNumber(String key, long[] state);

    /**
     * Applies template metadata to the note contents.
     *
     * @param content The contents of the note, as standard format.
     * @param templateMetadata The template metadata.
     * @return The note with the variables set.
     */
    public native String setVariables(String content, String templateMetadata);

    /**
     * Formats a value.
     */
    public native String format(String value, int decimalSetting);

    /**
     * Finds the title in content
     */
    public native String getTitle(String content);

    public native String stdToHtml(String standFormat, int txt, String contType, String aligns);

    // ****** Constants ******

    // Math Op Id values:
    public enum MathOpId
    {
        /**
         * Declaration order sets each ordinal; NUMOPS must stay last so its ordinal equals the
         * operator count, 36 with the entries here.
         */
        OpNeg,
        OpPos,
        OpNot,
        OpLNot,
        OpPow,
        OpMul,
        OpDiv,
        OpPct,
        OpAdd,
        OpSub,
        OpSL,
        OpSR,
        OpAnd,
        OpOr,
        OpXOr,
        OpEq,
        OpNEq,
        OpLE,
        OpLt,
        OpGE,
        OpGt,
        OpLAnd,
        OpLOr,
        OpLXOr,
        OpLP,
        OpRP,
        OpArgSep,
        OpEquate,
        OpFrac,
        OpRoot,
        OpMarkup,
        OpMarkdown,
        OpXPctOfY,
        OpYIsXPct,
        OpChPct,
        OpDone,
        NUMOPS // Must be last.
    }

    /**
     * The numbered comments give each constant's ordinal, 0 through 90; inserting or reordering
     * entries shifts every later ordinal and leaves those labels wrong.
     */
    public enum FuncId
    {
        /* 0*/      FuncReal,
        /* 1*/      FuncImag,
        /* 2*/      FuncAbs,
        /* 3*/      FuncTheta,
        /* 4*/      FuncSqrt,
        /* 5*/      FuncRadians,
        /* 6*/      FuncDegrees,
        /* 7*/      FuncAcos,
        /* 8*/      FuncAsin,
        /* 9*/      FuncAtan,
        /*10*/      FuncCos,
        /*11*/      FuncSin,
        /*12*/      FuncTan,
        /*13*/      FuncCosh,
        /*14*/      FuncSinh,
        /*15*/      FuncTanh,
        /*16*/      FuncAcosh,
        /*17*/      FuncAsinh,
        /*18*/      FuncAtanh,
        /*19*/      FuncExp,
        /*20*/      FuncLog,
        /*21*/      FuncLog10,
        /*22*/      FuncCbrt,
        /*23*/      FuncCeil,
        /*24*/      FuncFloor,
        /*25*/      FuncRound,
        /*26*/      FuncSign,
        /*27*/      FuncMod,
        /*28*/      FuncRoot,
        /*29*/      FuncIf,
        /*30*/      FuncChoose,
        /*31*/      FuncToBool,
        /*32*/      FuncToInt,
        /*33*/      FuncToReal,
        /*34*/      FuncToStr,

        /*35*/      FuncIPart,	/* integer part */
        /*36*/      FuncFPart,	/* fractional part */
        /*37*/      FuncMin,
        /*38*/      FuncMax,
        /*39*/      FuncGCD,
        /*40*/      FuncLCM,
        /*41*/      FuncFact,
        /*42*/      FuncComb,
        /*43*/      FuncPerm,
        /*44*/      FuncRand,
        /*45*/      FuncRandInt,
        /*46*/      FuncLength,	/* # of evaluated args, i.e string length */
        /*47*/      FuncInStr,
        /*48*/      FuncSubStr,

        /*49*/      FuncMakeDate,	/* make date out of 3 vals */
        /*50*/      FuncToday,
        /*51*/      FuncDDays,
        /*52*/      FuncAdjDate,
        /*53*/      FuncAdjTime,
        /*54*/      FuncGetDate,
        /*55*/      FuncGetTime,
        /*56*/      FuncHrs,
        /*57*/      FuncDegs,
        /*58*/      FuncHMS,
        /*59*/      FuncDMS,
        /*60*/      FuncWkDay,
        /*61*/      FuncDay,
        /*62*/      FuncMonth,
        /*63*/      FuncYear,
        /*64*/      FuncDate,

        /*65*/      FuncSetBond,
        /*66*/      FuncBondPX,
        /*67*/      FuncNormSDist,
        /*68*/      FuncInvNorm,
        /*69*/      FuncError,

        /*70*/      FuncBuilt,

        /*71*/      FuncSquared,
        /*72*/      FuncRecip,
        /*73*/      FuncNegate,
        /*74*/      FuncALog10,
        /*75*/      FuncPct,
        /*76*/      FuncPct2,

        /*77*/      FuncSolving,

        /*78*/      FuncCotan,
        /*79*/      FuncSecant,
        /*80*/      FuncCosec,

        /*81*/      FuncBitAnd,
        /*82*/      FuncBitOr,
        /*83*/      FuncBitXOr,
        /*84*/      FuncBitNot,

        /*85*/      FuncIsDegrees,

        /*86*/      FuncCh,

        /*87*/      FuncPi,
        /*88*/      FuncFeet,
        /*89*/      FuncInches,
        /*90*/      FuncFtIn,
    }
}
