/*
 * Listener contract with one no-argument notification method for implementers to handle.
 */
package com.briretix.hr.worktimemobilelan.listener;

public interface CountDownTimeoutListener {
    public void onCountDownTimeoutChange();
}
