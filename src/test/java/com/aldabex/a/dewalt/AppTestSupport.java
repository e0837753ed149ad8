/*
 * Puts the app back into a fresh-process state by nulling each singleton field through reflection
 * and resetting OpenIabHelper's paying flag and recorded purchases. The next get call then builds
 * its controller anew. Tests call this in setUp, and again right before re-creating activities to
 * act like a restart.
 */
package com.aldabex.a.dewalt;

import org.onepf.oms.OpenIabHelper;

import java.lang.reflect.Field;

/** Resets the app's singletons and the billing stand-in, as a new process would start. */
final class AppTestSupport {
    private AppTestSupport() {}

    static void newProcess() throws Exception {
        clear(NoteDataController.class, "sNoteDataController");
        clear(PackDataController.class, "sPackDataController");
        clear(CategoryDataController.class, "sCategoryDataController");
        clear(PreferenceDataController.class, "sPreferenceDataController");
        clear(CalculatorDataController.class, "sCalculatorDataController");
        clear(InAppBilling.class, "mInstance");
        OpenIabHelper.setPaying(false);
        OpenIabHelper.clearPurchases();
    }

    /**
     * Works only for static fields, since the target passed to set is null; a wrong name throws
     * NoSuchFieldException and fails the test.
     */
    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
