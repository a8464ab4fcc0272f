/*
 * Checked SmopaException subtype with only the implicit constructor, so it carries no message.
 */
package com.zaldedor.cas.log.app.exception;

public class ValidDeviceCoundNotBeFoundException extends SmopaException {
    private static final long serialVersionUID = -861245383022348284L;

}
