/*
 * Stand-in for the BToast library, which no registry serves: normal(context).text(...).show()
 * shows a plain Android Toast.
 */
package com.bravin.btoast;

import android.content.Context;
import android.widget.Toast;

public class BToast {
    private final Context context;
    private CharSequence text;

    private BToast(Context context) {
        this.context = context;
    }

    public static BToast normal(Context context) {
        return new BToast(context);
    }

    public BToast text(int resId) {
        text = context.getText(resId);
        return this;
    }

    public BToast text(String text) {
        this.text = text;
        return this;
    }

    public void show() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
