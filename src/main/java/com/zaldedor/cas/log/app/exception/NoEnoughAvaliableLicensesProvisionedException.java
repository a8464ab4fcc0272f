/*
 * Checked SmopaException subtype built only through the implicit no-argument constructor.
 */
package com.zaldedor.cas.log.app.exception;

public class NoEnoughAvaliableLicensesProvisionedException extends
        SmopaException {
    private static final long serialVersionUID = 4504788407144780153L;

}
