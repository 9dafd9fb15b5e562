package com.bd.android.shared.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * The SDK's toast: a plain text toast, or one with a custom view.
 */
public class BDToast extends Toast {

    public BDToast(Context context) {
        super(context);
    }

    public static BDToast makeText(Context context, CharSequence text, int duration) {
        BDToast toast = new BDToast(context);
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
