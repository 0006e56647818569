/*
 * Adds no behaviour to ImageView; its only constructor takes a context and layout attributes.
 */
package io.agora.chat.callkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EaseCallImageView extends ImageView {
    public EaseCallImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
