/*
 * Checks that Shutdown.run calls the shutdownable given to its constructor and then each added
 * one, in that order.
 */
package org.elleto.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShutdownTest {

    @Test
    public void runCallsEveryShutdownableInOrder() {
        final List<String> calls = new ArrayList<String>();
        Shutdown shutdown = new Shutdown(() -> calls.add("first"));
        // Records its call but returns false; the third must still run after it.
        shutdown.addShutdownable(() -> calls.add("second") && false);
        shutdown.addShutdownable(() -> calls.add("third"));
        shutdown.run();
        assertEquals(Arrays.asList("first", "second", "third"), calls);
    }
}
