/*
 * Lazily created singleton through which callers print and read swipes. The IPrinter sits in a
 * static field. setMockup replaces it; otherwise the first print or swipe creates a
 * PrinterManagerImpl, which later calls reuse.
 */
package com.zaldedor.cas.print;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.format.PrintFormatter;

public class PrinterManager {

    public interface OnSwipeChanged {

        void onReady();

        void onSwiped(String track);

        void onFailed();

    }

    public static String ERROR_BLUETOOH_IS_DISABLED = "PrintManager Error: Bluetooth adapter is disabled";

    private static PrinterManager instance = null;

    /**
     * Being static, a mockup applies to every caller whether it is set before or after
     * getInstance. Setting null makes the next call create a PrinterManagerImpl again.
     */
    private static IPrinter printer = null;

    public static PrinterManager getInstance() {
        if (instance == null)
            instance = new PrinterManager();
        return instance;
    }

    private PrinterManager() {
    }

    // Replaces the printer implementation, e.g. with a mockup
    public static void setMockup(IPrinter printer) {
        PrinterManager.printer = printer;
    }

    public void print(PrintFormatter content) throws TechnicalException {
        if (printer == null) {
            printer = new PrinterManagerImpl();
        }
        printer.print(content);
    }

    public String swipe(int timeout) throws TechnicalException {
        // Passing a null callback means no swipe notifications are delivered.
        return swipe(timeout, null);
    }

    // Returns the swiped track
    public String swipe(int timeout, OnSwipeChanged callback) throws TechnicalException {
        if (printer == null) {
            printer = new PrinterManagerImpl();
        }

        return printer.swip(timeout, callback);

    }

    public static void test() {

    }

}
