// Stand-in for com.gu.option.UnitFunction (the option library the directory chooser
// net.rdrei.android.dirchooser 3.2 is built against; not served by a registry).
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
