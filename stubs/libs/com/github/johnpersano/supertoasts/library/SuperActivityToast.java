// Stand-in for SuperToasts 2.x (com.github.johnpersano:supertoasts, only 1.x is served): a toast shown inside an
// activity, at the bottom of its content, with its text and, when a button text is set, a button that calls
// the click listener and hides the toast. It hides itself after its duration.
package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SuperActivityToast {
    /** The toast type that shows the button. */
    public static final int TYPE_BUTTON = 2;

    public interface OnButtonClickListener {
        void onClick(View view, Parcelable token);
    }

    private final Activity activity;
    private final Style style;
    private final int type;
    private CharSequence text;
    private String buttonText;
    private Parcelable token;
    private OnButtonClickListener buttonListener;
    private View shown;

    private SuperActivityToast(Activity activity, Style style, int type) {
        this.activity = activity;
        this.style = style;
        this.type = type;
    }

    public static SuperActivityToast create(Activity activity, Style style, int type) {
        return new SuperActivityToast(activity, style, type);
    }

    public SuperActivityToast setText(CharSequence text) {
        this.text = text;
        return this;
    }

    /** In milliseconds. */
    public SuperActivityToast setDuration(int duration) {
        style.duration = duration;
        return this;
    }

    public SuperActivityToast setFrame(int frame) {
        style.frame = frame;
        return this;
    }

    public SuperActivityToast setColor(int color) {
        style.color = color;
        return this;
    }

    public SuperActivityToast setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    /** tag names the listener (kept for saving the toast's state); token is handed back on a click. */
    public SuperActivityToast setOnButtonClickListener(String tag, Parcelable token, OnButtonClickListener listener) {
        this.token = token;
        this.buttonListener = listener;
        return this;
    }

    public void show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || shown != null) {
            return;
        }
        LinearLayout toast = new LinearLayout(activity);
        toast.setBackgroundColor(style.color);
        toast.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        toast.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(activity);
        message.setText(text);
        message.setTextColor(0xFFFFFFFF);
        toast.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (type == TYPE_BUTTON && buttonText != null) {
            Button button = new Button(activity);
            button.setText(buttonText);
            button.setOnClickListener(v -> {
                if (buttonListener != null) {
                    buttonListener.onClick(v, token);
                }
                dismiss();
            });
            toast.addView(button);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(toast, params);
        shown = toast;
        toast.postDelayed(this::dismiss, style.duration);
    }

    public void dismiss() {
        if (shown != null) {
            ((ViewGroup) shown.getParent()).removeView(shown);
            shown = null;
        }
    }
}
