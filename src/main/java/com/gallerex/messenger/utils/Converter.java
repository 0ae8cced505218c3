package com.gallerex.messenger.utils;

/**
 * Converts between domains of objects.
 *
 * @param <T> the original type of the object.
 * @param <R> the resulting type of the object.
 */
public interface Converter<T, R> {
    /**
     * Has a single abstract method, so it can be used as a functional interface.
     */
    R apply(T t);
}
