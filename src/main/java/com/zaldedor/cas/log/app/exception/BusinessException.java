/*
 * An exception carrying an integer type code, which also appears in its message as "Business error
 * <type>". The second constructor keeps the cause as well.
 */
package com.zaldedor.cas.log.app.exception;

/**
 * A business error: its type is one of the SyncMessage codes, which the sync worker hands on to
 * the caller.
 */
public class BusinessException extends SmopaException {

    private static final long serialVersionUID = -3530125383227454713L;

    private final int type;

    public BusinessException(int type) {
        super("Business error " + type);
        this.type = type;
    }

    public BusinessException(int type, Throwable e) {
        super("Business error " + type, e);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
