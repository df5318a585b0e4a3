/*
 * Contract for components that Shutdown stops at exit; Shutdown ignores the returned boolean.
 */
package org.elleto.core;

public interface Shutdownable {
    public boolean shutdown();
}
