package collections;

import androidx.collection.ArrayMap;

/** A map kept in arrays: androidx.collection's ArrayMap, made with a starting capacity. */
public class SimpleArrayMap<K, V> extends ArrayMap<K, V> {
    public SimpleArrayMap(int capacity) {
        super(capacity);
    }
}
