package com.example.modbusassistant.mvvm.control_activity.model;

/**
 * The outcome of one poll or write step; Message holds the text to show when it failed.
 */
public class OperateResult {
    public boolean IsSuccess;
    public String Message;

    public static OperateResult Success() {
        OperateResult result = new OperateResult();
        result.IsSuccess = true;
        return result;
    }

    public static OperateResult Fail(String message) {
        OperateResult result = new OperateResult();
        result.Message = message;
        return result;
    }
}
