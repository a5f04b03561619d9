/*
 * Holds the register list in LiveData, so the screen can observe it and keep it across
 * configuration changes of the activity.
 */
package com.example.modbusassistant.mvvm.control_activity.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.example.modbusassistant.mvvm.add_activity.model.Register;

import java.util.List;

/**
 * Holds the device's registers, into which the poll thread decodes each cycle's values.
 */
public class ControlViewModel extends ViewModel {
    private final MutableLiveData<List<Register>> listLiveData = new MutableLiveData<>();

    public void setListLiveData(List<Register> registers) {
        // setValue must run on the main thread. Because the same list object is kept, later
        // changes to its registers fire no new notification by themselves.
        listLiveData.setValue(registers);
    }

    public LiveData<List<Register>> getListLiveData() {
        return listLiveData;
    }
}
