/*
 * Stores key/value pairs in two parallel array lists, where the entry at an index in one list
 * pairs with the entry at the same index in the other. Lookups scan the key list with equals.
 * Sorting by value moves each key together with its value.
 */
package org.elleto.util.ds;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于列表来实现Map。在元素比较少情况下，也可以正常使用,主要目的是这个列表的数据可以进行排序。
 */
public class ListMap<K, V> {
    ArrayList<K> keyList = null;
    ArrayList<V> valueList = null;

    public ListMap() {
        keyList = new ArrayList<K>();
        valueList = new ArrayList<V>();
    }

    public boolean containsKey(K k) {
        return keyList.indexOf(k) >= 0;
    }

    /**
     * A new key is appended to both lists. An existing key keeps its position, and only its value
     * is replaced.
     */
    public void put(K k, V v) {
        int index = keyList.indexOf(k);
        if (index < 0) {
            keyList.add(k);
            valueList.add(v);
        } else {
            valueList.set(index, v);
        }
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public V get(K k) {
        int index = keyList.indexOf(k);
        if (index < 0) {
            return null;
        } else {
            return valueList.get(index);
        }
    }

    public List<K> keySet() {
        return keyList;
    }

    public List<V> valueSet() {
        return valueList;
    }

    /**
     * 升序排列
     */
    public void sortValues() {
        this.sortValues(false);
    }

    private boolean sortDesc = false;

    public void sortValues(boolean desc) {
        sortDesc = desc;
        quicksort();
    }

    // sort entries
    private void quicksort() {
        // Putting the entries in random order first keeps already-sorted input from driving
        // quicksort into its slowest case.
        shuffle();
        quicksort(0, valueList.size() - 1);
    }

    private void quicksort(int left, int right) {
        if (right <= left) {
            return;
        }
        int i = partition(left, right);
        quicksort(left, i - 1);
        quicksort(i + 1, right);
    }

    /**
     * Uses the entry at right as the pivot. i moves right past entries that sort before the pivot,
     * and j moves left past entries that sort after it, stopping at left. Each out-of-place pair
     * is swapped until the pointers cross. The pivot is then swapped into i, and i is returned as
     * its final index.
     */
    private int partition(int left, int right) {
        int i = left - 1;
        int j = right;
        while (true) {
            // find item on left to swap
            while (less(valueList.get(++i), valueList.get(right))) {
            }
            // find item on right to swap
            while (less(valueList.get(right), valueList.get(--j))) {
                if (j == left) {
                    break;
                }
            }
            // check if pointers cross
            if (i >= j)
                break;
            // swap
            exch(i, j);
        }
        // swap with partition element
        exch(i, right);
        return i;
    }

    /**
     * Compares by doubleValue and throws unless both values are Numbers. Descending mode swaps the
     * arguments, so 5 counts as less than 3.
     */
    private boolean less(V v, V w) {
        if (!(v instanceof Number) || !(w instanceof Number)) {
            throw new RuntimeException("Only number can be sorted.");
        }

        if (sortDesc) {
            return ((Number) w).doubleValue() < ((Number) v).doubleValue();
        } else {
            return ((Number) v).doubleValue() < ((Number) w).doubleValue();
        }
    }

    // exchange a[i] and a[j]
    private void exch(int i, int j) {
        V swapv = valueList.get(i);
        valueList.set(i, valueList.get(j));
        valueList.set(j, swapv);

        K swapk = keyList.get(i);
        keyList.set(i, keyList.get(j));
        keyList.set(j, swapk);
    }

    // shuffle the array a[]
    private void shuffle() {
        int N = valueList.size();
        for (int i = 0; i < N; i++) {
            int r = i + (int) (Math.random() * (N - i)); // between i and N-1
            exch(i, r);
        }
    }
}
