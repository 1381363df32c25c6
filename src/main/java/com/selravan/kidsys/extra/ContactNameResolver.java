/*
 * Resolves a phone number to the display name of a matching contact through the platform
 * PhoneLookup provider. It returns an empty string when the number is empty, when the query yields
 * no cursor, or when there is no match.
 */
package com.selravan.kidsys.extra;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

public class ContactNameResolver {

    /** Look up a contact name by phone number; returns empty string if not found. */
    public static String getContactName(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) return "";
        // The number is URI-encoded before it is appended, so characters such as '+' or '#'
        // survive as part of the filter path.
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        // Only DISPLAY_NAME is projected, which is why column 0 is read below.
        Cursor cursor = context.getContentResolver().query(lookupUri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);
        if (cursor == null) return "";
        String name = "";
        // When several contacts share the number, only the first row's name is returned.
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }
}
