// Stand-in for com.chaos.view.PinView (PinView library): not served for the support library. The app
// only inflates it from its layout and reads its text, so here it is a plain EditText.
package com.chaos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PinView extends EditText {
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
