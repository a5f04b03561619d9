/*
 * Stand-in for the AnyDialog library, which no registry serves: the chained calls that
 * ControlActivity makes, over an android.app.Dialog. Each call acts at once, so contentView comes
 * before bindData and the click calls.
 */
package per.goweii.anydialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

public class AnyDialog {
    private final Dialog dialog;

    private AnyDialog(Activity activity) {
        dialog = new Dialog(activity);
    }

    public static AnyDialog with(Activity activity) {
        return new AnyDialog(activity);
    }

    public AnyDialog cancelableOnTouchOutside(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public AnyDialog contentView(int layoutId) {
        dialog.setContentView(layoutId);
        return this;
    }

    public AnyDialog backgroundColorRes(int colorRes) {
        return backgroundColorInt(dialog.getContext().getResources().getColor(colorRes));
    }

    public AnyDialog backgroundColorInt(int color) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    /**
     * Dims what lies behind the dialog by the given part instead of blurring it.
     */
    public AnyDialog backgroundBlurPercent(float percent) {
        dialog.getWindow().setDimAmount(percent);
        return this;
    }

    public AnyDialog bindData(IDataBinder dataBinder) {
        dataBinder.bind(this);
        return this;
    }

    public AnyDialog onClick(int viewId, OnDialogClickListener listener) {
        getView(viewId).setOnClickListener(view -> listener.onClick(this, view));
        return this;
    }

    public AnyDialog onClickToDismiss(int viewId) {
        getView(viewId).setOnClickListener(view -> dismiss());
        return this;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        return (V) dialog.findViewById(viewId);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
