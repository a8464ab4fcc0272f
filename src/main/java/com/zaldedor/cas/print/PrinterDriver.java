/*
 * Base for the device drivers, which are addressed by Bluetooth MAC address. By default,
 * print(macAddr, PrintFormatter) renders bytes with formatContent and sends them through the byte
 * print. Both drivers shown override it.
 */
package com.zaldedor.cas.print;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.format.PrintFormatter;

public abstract class PrinterDriver {

    public abstract void print(String macAddr, byte[] byteContent) throws TechnicalException;

    public abstract byte[] formatContent(PrintFormatter content);

    public void print(String macAddr, PrintFormatter content) throws TechnicalException {
        print(macAddr, formatContent(content));
    }

    public abstract String swip(String macAddr, int timeout, PrinterManager.OnSwipeChanged callback) throws TechnicalException;

}
