/*
 * Hashes a PIN as the lowercase hex MD5 of its UTF-8 bytes, and reports whether a PIN is stored in
 * the settings.
 */
package com.valsavan.luciddream.utils;

import android.content.Context;

import com.valsavan.luciddream.service.SettingsKey;
import com.valsavan.luciddream.service.db.SettingsService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    public static String calcMD5(String pin) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(pin.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                // the 0x100 bit keeps two hex digits after the leading "1"
                String hex = Integer.toHexString(hash[i] & 0xff | 0x100);
                // E.g. byte 0x0a becomes 0x10a, text "10a", kept as "0a"; byte -1 masks to 0xff,
                // giving "1ff" and then "ff".
                hexString.append(hex.substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Either checked exception yields null, so a caller comparing hashes must handle a
            // null result.
            return null;
        }
    }

    public static boolean pinProvided(Context context) {
        SettingsService service = SettingsService.getInstance(context);
        // Only the presence of a stored value is checked, not its content or format.
        if (service.hasValue(SettingsKey.PIN)) {
            return true;
        }
        return false;
    }
}
