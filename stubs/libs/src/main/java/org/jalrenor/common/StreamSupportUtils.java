// Stand-in for the maker's common utils: stream helpers.
package org.jalrenor.common;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public abstract class StreamSupportUtils {

    /**
     * A lazy stream of generate(0), generate(1), ... that ends before the first null.
     */
    public static <T> Stream<T> generateTillNull(Function<Integer, T> generate) {
        Iterator<T> iterator = new Iterator<T>() {
            private int index;
            private T next;
            private boolean done;

            @Override
            public boolean hasNext() {
                if (next == null && !done) {
                    next = generate.apply(index++);
                    done = next == null;
                }
                return next != null;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                T result = next;
                next = null;
                return result;
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }

    /**
     * The entries of the map as a stream; none for a null map.
     */
    public static <K, V> Stream<java.util.Map.Entry<K, V>> mapEntriesStream(java.util.Map<K, V> map) {
        return map == null ? Stream.empty() : map.entrySet().stream();
    }

    /**
     * The elements of the iterable as a stream.
     */
    public static <T> Stream<T> stream(Iterable<T> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * The stream's elements in lists of the size (the last one may be shorter), as they are read.
     */
    public static <T> Stream<java.util.List<T>> splitToLists(Stream<T> stream, int size) {
        java.util.Iterator<T> elements = stream.iterator();
        return generateTillNull(index -> {
            java.util.List<T> list = new java.util.ArrayList<>(size);
            while (list.size() < size && elements.hasNext()) {
                list.add(elements.next());
            }
            return list.isEmpty() ? null : list;
        }).onClose(stream::close);
    }

    /**
     * Reads what is left of the stream, so that whoever wrapped it sees it read to its end.
     */
    public static void verifyStreamIsFullyRead(java.io.InputStream in) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        while (in.read(buffer) != -1) {
            // skip the rest
        }
    }
}
