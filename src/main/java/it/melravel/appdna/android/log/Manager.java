/*
 * Holds one process-wide Main logger, created when the class initializes.
 */
package it.melravel.appdna.android.log;

public class Manager {
    private static Logger mainLogger = new Concrete.Main();

    public static Logger getMainLogger() {
        return mainLogger;
    }
}
