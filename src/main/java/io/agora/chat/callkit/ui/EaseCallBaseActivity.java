/*
 * Base call activity whose floating-window check reports false unless a subclass overrides it.
 */
package io.agora.chat.callkit.ui;

import androidx.appcompat.app.AppCompatActivity;

public class EaseCallBaseActivity extends AppCompatActivity {
    public boolean isFloatWindowShowing() {
        return false;
    }
}
