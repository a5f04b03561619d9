/*
 * Stand-in for the AnyDialog library's click listener, which no registry serves.
 */
package per.goweii.anydialog;

import android.view.View;

public interface OnDialogClickListener {
    void onClick(AnyDialog dialog, View view);
}
