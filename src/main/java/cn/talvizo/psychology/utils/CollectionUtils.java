/*
 * Small collection helpers: a typed ConcurrentHashMap factory, and a copy of a Long collection
 * into a primitive array in the collection's iteration order.
 */
package cn.talvizo.psychology.utils;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionUtils {
    public static <K,V> ConcurrentHashMap<K,V> newConcurrentHashMap() {
        return new ConcurrentHashMap<K,V>();
    }

    /**
     * Collection<Long> 转 long[]
     */
    public static long[] toLongArray(Collection<Long> collection) {
        Object[] objects = collection.toArray();

        int size = objects.length;

        long[] longArray = new long[size];

        for (int index = 0; index < size; index++) {
            // Unboxing throws NullPointerException for a null element; an empty collection yields
            // a zero-length array.
            longArray[index] = (Long)objects[index];
        }

        return longArray;
    }
}
