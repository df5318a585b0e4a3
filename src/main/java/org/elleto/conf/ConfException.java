/*
 * Checked exception for configuration failures; each constructor passes its message and cause
 * unchanged to Exception, so callers must catch or declare it.
 */
package org.elleto.conf;

/**
 * Indicates an exception when working with the configuration.
 */
 
public class ConfException extends Exception{

    public ConfException() {
        super();
    }

    public ConfException(String message) {
        super(message);
    }

    public ConfException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfException(String message, Exception cause) {
        super(message, cause);
    }

    public ConfException(Throwable cause) {
        super(cause);
    }
    
}
