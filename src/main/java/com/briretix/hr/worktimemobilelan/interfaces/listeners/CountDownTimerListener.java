/*
 * Timer callback base: tick with remaining milliseconds, finish, and a public interval that
 * defaults to 0.
 */
package com.briretix.hr.worktimemobilelan.interfaces.listeners;

public abstract class CountDownTimerListener {

    public long countDownInterval = 0;

    public abstract void onTick(long millisUntilFinished);
    public abstract void onFinish();
}
