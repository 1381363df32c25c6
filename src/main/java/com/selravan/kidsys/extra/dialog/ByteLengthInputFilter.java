/*
 * Limits input by measuring both the current field text and the incoming text in GB18030 bytes.
 * Edits that would push the total past 20 bytes are rejected.
 */
package com.selravan.kidsys.extra.dialog;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

/**
 * Keeps the text within 20 bytes in GB18030 encoding.
 */
public class ByteLengthInputFilter implements InputFilter {
    public ByteLengthInputFilter() {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            int destLength = dest.toString().getBytes("GB18030").length;
            int sourceLength = source.toString().getBytes("GB18030").length;
            // Edits that go over 20 bytes are replaced with "", so nothing is inserted. For
            // example, a 16-byte field plus 6 bytes of input is 22. A deletion has an empty source
            // over a non-empty range. For a deletion, the range's own text minus its last
            // character is returned as the replacement, so only that last character disappears.
            // Otherwise the source is accepted unchanged.
            return destLength + sourceLength > 20?"":(source.length() < 1 && dend - dstart >= 1?dest.subSequence(dstart, dend - 1):source);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return source;
        }
    }
}
