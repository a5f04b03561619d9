package android.databinding;

import android.view.View;

import com.example.modbusassistant.R;
import com.example.modbusassistant.databinding.ActivityControlBinding;

/**
 * Written by hand in place of the data-binding compiler's output: DataBindingUtil asks it for the
 * binding of a layout.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 19;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_control) {
            return new ActivityControlBinding(bindingComponent, view);
        }
        return null;
    }
}
