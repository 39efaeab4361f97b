package io.pebbletemplates.pebble.utils;

import java.io.IOException;

/**
 * Holds callback interfaces whose methods may throw {@link IOException}.
 */
public class Callbacks {

    /**
     * Like Consumer, except accept may throw IOException.
     */
    public interface PebbleConsumer<T> {

        void accept(T t) throws IOException;
    }
}
