/*
 * Checked exception that most exceptions here extend. The four constructors pass message and cause
 * unchanged to Exception, so callers must catch or declare it.
 */
package com.zaldedor.cas.log.app.exception;

/**
 * This class is used for indicating an exception
 */
public class SmopaException extends Exception {
    private static final long serialVersionUID = 1080606628436357994L;

    public SmopaException(Throwable e) {
        super(e);
    }

    public SmopaException(String devMessage) {
        super(devMessage);
    }

    public SmopaException(String devMessage, Throwable e) {
        super(devMessage, e);
    }

    public SmopaException() {
        super();
    }
}
