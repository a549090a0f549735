package fr.ixsario.numericalcomputing.tools;

import java.awt.Frame;

/**
 *
 * This class is used to define common parameters and provides some methods
 * to read and update them
 *
 */
public class ComponentUtils {

    // The main frame
    private static Frame mainFrame = null;

    // The flag to indicate if errors should be displayed
    private static boolean displayErrors = false;

    // The number of errors
    private static int errorCount = 0;

    /**
     * The frame is held in a static field shared by every caller in the JVM. It stays null until
     * setMainFrame is called.
     */
    public static Frame getMainFrame() {
        return mainFrame;
    }

    public static void setMainFrame(final Frame mainFrame) {
        ComponentUtils.mainFrame = mainFrame;
    }

    public static boolean isDisplayErrors() {
        return displayErrors;
    }

    public static void setDisplayErrors(final boolean displayErrors) {
        ComponentUtils.displayErrors = displayErrors;
    }

    public static int getErrorCount() {
        return errorCount;
    }

    /**
     * The count is static, so a reset clears it for all callers, and only this method sets it back
     * to 0.
     */
    public static void resetErrorCount() {
        ComponentUtils.errorCount = 0;
    }

    public static void incrementErrorCount() {
        ComponentUtils.errorCount++;
    }
}
