/*
 * One-method callback that receives a result colour as an int.
 */
package com.briretix.hr.worktimemobilelan.interfaces.listeners;

public interface BlinkingTimerListener {
    void onBeforeBlinkingTimerActionFinished(int resultColor);
}
