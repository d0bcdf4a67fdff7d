// Stand-in for React Native's ReactEditText (com.facebook.react, brought by the Jitsi Meet SDK, not served here):
// the text field of React Native screens. The stand-in Jitsi view shows none.
package com.facebook.react.views.textinput;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

public class ReactEditText extends AppCompatEditText {
    public ReactEditText(Context context) {
        super(context);
    }
}
