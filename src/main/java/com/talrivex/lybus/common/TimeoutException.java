/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.talrivex.lybus.common;

public class TimeoutException extends RuntimeException {
    private static final long serialVersionUID = -8078853655388692688L;

    public TimeoutException(String errMessage) {
        super(errMessage);
    }
}
