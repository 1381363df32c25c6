package com.selravan.kidsys.extra.dialog;

/**
 * Split of dialog setup into window settings and view wiring.
 */
public interface DialogInitializer {
    void setupWindow();

    void setupViews();
}
