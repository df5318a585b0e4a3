/*
 * Checked exception for the core package; each constructor forwards its message and cause
 * unchanged to Exception. The fixed serialVersionUID keeps serialized forms compatible when the
 * class is recompiled.
 */
package org.elleto.core;

public class SmartException  extends Exception{
    
    private static final long serialVersionUID = 29992223004314L;

    public SmartException() {
        super();
    }

    public SmartException(String message) {
        super(message);
    }

    public SmartException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmartException(String message, Exception cause) {
        super(message, cause);
    }

    public SmartException(Throwable cause) {
        super(cause);
    }

}
