/*
 * Wraps an Android CountDownTimer so a caller can start a countdown that forwards ticks and the
 * finish event to a listener, cancel it, and ask whether it is still running.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.os.CountDownTimer;

import com.briretix.hr.worktimemobilelan.interfaces.listeners.CountDownTimerListener;

public class CountDownTimerUtil {

    private boolean timerRunning;
    private CountDownTimer countDownTimer;
    /**
     * Static, so all instances share it: getCountDownInterval reports the listener from the most
     * recent startTimer call on any instance and needs at least one such call first.
     */
    private static CountDownTimerListener countDownTimeoutListener;

    public void startTimer(CountDownTimerListener timeOutListener, long timeOutInterval){
        countDownTimeoutListener = timeOutListener;
        countDownTimer = new CountDownTimer(timeOutInterval, countDownTimeoutListener.countDownInterval) {
            @Override
            public void onTick(long l) {
                timeOutListener.onTick(l);
            }

            @Override
            public void onFinish() {
                timerRunning = false;
                timeOutListener.onFinish();
            }
        }.start();
        timerRunning = true;
    }

    /**
     * Cancels the timer without keeping the remaining time and always returns true, even when no
     * timer was started.
     */
    public boolean pauseTimer(){
        if(countDownTimer != null)
            countDownTimer.cancel();
        timerRunning = false;
        return true;
    }

    public boolean isTimerRunning(){
        return timerRunning;
    }

    //Returns countDownInterval of current timer
    public long getCountDownInterval(){
        return countDownTimeoutListener.countDownInterval;
    }

}
