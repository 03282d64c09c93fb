package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.os.PowerManager;

public class WakeUpDeviceUtil {

    private PowerManager.WakeLock wakeLock;

    public WakeUpDeviceUtil() {}

    /**
     * Acquire then release at once: ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and no
     * lock stays held afterwards.
     */
    public void wakeUpDevice(Context context) {
        PowerManager.WakeLock wakeLock = getWakeLock(context); //get WakeLock reference

        if (wakeLock.isHeld()) { //if the WakeLock is already held, release it before acquiring it again
            wakeLock.release();
        }

        wakeLock.acquire();
        wakeLock.release();
    }

    /**
     * One lock per instance, created from the first context passed; later contexts are ignored.
     */
    public PowerManager.WakeLock getWakeLock(Context context) {
        if (this.wakeLock == null) {
            //lazy loading: first call, create wakeLock via PowerManager.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "userentryappandroid:wakeup");
        }

        return this.wakeLock;
    }
}
