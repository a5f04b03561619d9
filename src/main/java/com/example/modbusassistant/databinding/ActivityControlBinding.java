/*
 * Gives ControlActivity typed access to the toolbar, its log label and the register list. The
 * views are looked up once by id when DataBinderMapper builds the binding. Every binding hook does
 * nothing, because the layout has no variable or observable field to track.
 */
package com.example.modbusassistant.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.example.modbusassistant.R;

/**
 * Written by hand in place of the data-binding compiler's output for layout/activity_control: one
 * field per view id, and no variables to bind.
 */
public class ActivityControlBinding extends ViewDataBinding {
    public final Toolbar TBControlActivityToolBar;
    public final TextView tvControlToolbarLog;
    public final RecyclerView rvControlActivityRegister;

    public ActivityControlBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 tells the base class there are no local observable fields to watch.
        super(bindingComponent, root, 0);
        // The fields are final and set only here. An id that is not in the inflated layout leaves
        // its field null rather than failing.
        TBControlActivityToolBar = root.findViewById(R.id.TB_ControlActivity_ToolBar);
        tvControlToolbarLog = root.findViewById(R.id.tv_control_toolbar_log);
        rvControlActivityRegister = root.findViewById(R.id.rv_ControlActivity_Register);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // It returns false for every variable id, because the layout declares none.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
