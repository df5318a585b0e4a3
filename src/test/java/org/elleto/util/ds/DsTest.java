/*
 * Checks that ListMap keeps insertion order and sorts its pairs by value, and that BiMap looks up
 * in both directions.
 */
package org.elleto.util.ds;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DsTest {

    @Test
    public void listMapKeepsPlaceAndSortsPairs() {
        ListMap<String, Integer> map = new ListMap<String, Integer>();
        map.put("a", 3);
        map.put("b", 1);
        map.put("c", 4);
        map.put("d", 1);
        map.put("e", 2);
        // Putting "a" again overwrites its value with 5 but keeps its first position.
        map.put("a", 5);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), map.keySet());
        assertEquals(Integer.valueOf(5), map.get("a"));

        // Ascending values 1,1,2,4,5 put the keys in the order b,d,e,c,a, so the last two are c
        // and a; descending gives a,c,e and then the two keys holding 1.
        map.sortValues();
        assertEquals(Arrays.asList(1, 1, 2, 4, 5), map.valueSet());
        assertEquals(Arrays.asList("c", "a"), map.keySet().subList(3, 5));
        map.sortValues(true);
        assertEquals(Arrays.asList(5, 4, 2, 1, 1), map.valueSet());
        assertEquals(Arrays.asList("a", "c", "e"), map.keySet().subList(0, 3));
    }

    @Test(expected = RuntimeException.class)
    public void listMapSortsNumbersOnly() {
        ListMap<String, String> map = new ListMap<String, String>();
        map.put("a", "x");
        map.put("b", "y");
        map.sortValues();
    }

    @Test
    public void biMapLooksUpBothWays() {
        BiMap<String, Integer> map = new BiMap<String, Integer>();
        map.put("one", 1);
        map.put("two", 2);
        assertEquals("two", map.getKey(2));
        assertEquals(Integer.valueOf(1), map.getValue("one"));
    }
}
