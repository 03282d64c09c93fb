/*
 * PIN dialog callback: the entered PIN, or dismissal without one.
 */
package com.briretix.hr.worktimemobilelan.interfaces.listeners;

public interface PinEnteredListener {
    void onPinEntered(String pin);
    void onDialogDismissed();
}
