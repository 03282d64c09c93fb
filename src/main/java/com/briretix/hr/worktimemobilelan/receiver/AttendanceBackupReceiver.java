/*
 * Each broadcast runs an attendance backup and then schedules the next one, so backups keep
 * repeating for as long as the scheduled broadcast keeps arriving.
 */
package com.briretix.hr.worktimemobilelan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briretix.hr.worktimemobilelan.utils.AttendanceBackupUtil;

public class AttendanceBackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TESTER", "AttendanceBackupReceiver");
        AttendanceBackupUtil.backup(context);
        // The backup runs before the next one is scheduled, and 10 ms is added to the time from
        // calculateNextMillis.
        AttendanceBackupUtil.scheduleBackup(context, AttendanceBackupUtil.calculateNextMillis() + 10L);
    }
}
