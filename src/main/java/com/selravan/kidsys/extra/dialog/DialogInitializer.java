package com.selravan.kidsys.extra.dialog;

/**
 * What a dialog's confirm and cancel buttons do.
 */
public interface DialogInitializer {
    void onConfirm();

    void onCancel();
}
