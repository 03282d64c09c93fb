/*
 * Registers a listener for the "getFailedDateAttendanceAll" socket event. On each event it loads
 * every attendance record with uploadTime 0 and source_user above 0, and hands them to an
 * AttendanceAsyncTask. Any exception from the query or task start is printed and dropped.
 */
package com.briretix.hr.worktimemobilelan.sockets;

import android.content.Context;
import android.os.AsyncTask;

import com.briretix.hr.worktimemobilelan.asynctasks.AttendanceAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.List;

public class AttendanceSocket {

    public static void init(final Context context, Socket mSocket) {
        mSocket.on("getFailedDateAttendanceAll", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {

                    // The cheap count runs first, so the full list is only read when at least one
                    // record matches.
                    if (AttendanceRecordCRUD.count(" WHERE uploadTime=0 AND source_user>0") == 0) {
                        return;
                    }

                    List<AttendanceRecord> attendanceRecords =
                            AttendanceRecordCRUD.getList(" WHERE uploadTime=0 AND source_user>0");

                    if (attendanceRecords.size() > 0) {
                        AttendanceAsyncTask attendanceAsyncTask = new AttendanceAsyncTask(context, attendanceRecords);
                        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of
                        // queueing it on the default serial executor.
                        attendanceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }
}
