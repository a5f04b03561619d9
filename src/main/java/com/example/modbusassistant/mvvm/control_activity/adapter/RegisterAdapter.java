/*
 * Binds each Register to one item_register row. BaseQuickAdapter inflates the row and calls
 * convert for every row it shows, so a row reflects its Register's fields each time it is bound.
 */
package com.example.modbusassistant.mvvm.control_activity.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.modbusassistant.R;
import com.example.modbusassistant.mvvm.add_activity.model.Register;

import java.util.List;

/**
 * One row per register: its name, group, type, address and last polled value.
 */
public class RegisterAdapter extends BaseQuickAdapter<Register, BaseViewHolder> {

    public RegisterAdapter(Context context, List<Register> data) {
        super(R.layout.item_register, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Register item) {
        // String.valueOf prints enums by their constant name. It turns a null type or value into
        // the text "null", and Screen can build a register whose type is null.
        helper.setText(R.id.tv_register_name, item.getName())
                .setText(R.id.tv_register_group, String.valueOf(item.getModBusTypeEnum()))
                .setText(R.id.tv_register_type, String.valueOf(item.getRegType()))
                .setText(R.id.tv_register_address, String.valueOf(item.getAddress()))
                .setText(R.id.tv_register_value, String.valueOf(item.getValue()));
    }
}
