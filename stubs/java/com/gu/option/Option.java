// Stand-in for com.gu.option.Option (the option library the directory chooser
// net.rdrei.android.dirchooser 3.2 is built against; not served by a registry).
// Only the members that library calls: none, some, option, get, foreach.
package com.gu.option;

import java.util.NoSuchElementException;

public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public static <T> Option<T> some(T value) {
        if (value == null) throw new NullPointerException("some(null)");
        return new Option<>(value);
    }

    /** some(value) when value is not null, else none(). */
    public static <T> Option<T> option(T value) {
        return new Option<>(value);
    }

    public T get() {
        if (value == null) throw new NoSuchElementException("none.get()");
        return value;
    }

    /** Applies the function to the value when there is one. */
    public void foreach(UnitFunction<T> function) {
        if (value != null) function.apply(value);
    }
}
