/*
 * Device-independent entry point used by PrinterManager: print a formatted job, or wait up to
 * timeout for a card swipe.
 */
package com.zaldedor.cas.print;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.format.PrintFormatter;

public interface IPrinter {

    void print(PrintFormatter content) throws TechnicalException;

    String swip(int timeout, PrinterManager.OnSwipeChanged callback) throws TechnicalException;

}
