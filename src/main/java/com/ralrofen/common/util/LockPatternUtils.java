package com.ralrofen.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrofen.common.widget.LockPatternView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Keeps the unlock pattern of this device as a SHA-1 hash of its cells (one byte row * 3 + column
 * per cell, in drawing order), so the same dots drawn in another order do not match.
 */
public class LockPatternUtils {
    private static final String PREFS = "lock_pattern";
    private static final String KEY_PATTERN_HASH = "pattern_hash";

    private final SharedPreferences prefs;

    public LockPatternUtils(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean savedPatternExists() {
        return prefs.contains(KEY_PATTERN_HASH);
    }

    /** A null pattern removes the saved one. */
    public void saveLockPattern(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            prefs.edit().remove(KEY_PATTERN_HASH).apply();
        } else {
            prefs.edit().putString(KEY_PATTERN_HASH, patternToHash(pattern)).apply();
        }
    }

    public boolean checkPattern(List<LockPatternView.Cell> pattern) {
        String saved = prefs.getString(KEY_PATTERN_HASH, null);
        return saved != null && pattern != null && saved.equals(patternToHash(pattern));
    }

    private static String patternToHash(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
