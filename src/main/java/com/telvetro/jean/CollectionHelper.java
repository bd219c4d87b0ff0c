package com.telvetro.jean;

import java.util.Collection;
import java.util.Iterator;

public class CollectionHelper {
    /**
     * The first element in iteration order, or null for an empty collection.
     */
    public static <T> T Fr(Collection<T> collection) {
        Iterator<T> it = collection.iterator();
        return it.hasNext() ? it.next() : null;
    }
}
