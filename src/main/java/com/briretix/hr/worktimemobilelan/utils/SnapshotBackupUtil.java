/*
 * Registers a socket listener for the getFailedSnapshots event. When the message targets this
 * device and snapshot records with uploadTime 0 exist, it starts a SnapshotAsyncTask on the thread
 * pool to upload them. Each failed check simply returns, and any exception inside the handler is
 * printed and swallowed, so one bad message does not reach the socket.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.briretix.hr.worktimemobilelan.asynctasks.SnapshotAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class SnapshotBackupUtil {

    public static final String FILE_DATE_FORMAT = "yyyyMMdd";
    public static final String ROOT_FOLDER_NAME = "WorkTimeApp";

    public static void init(Context context){}


    public static void createSendBackupListener(final Context context, Socket io){
        io.on("getFailedSnapshots", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    Log.d("TESTER_SOCKET", "getFailedSnapshots");

                    // Only a payload of exactly one argument is handled; none or several are
                    // ignored.
                    if (args.length == 0 || args.length > 1){
                        return;
                    }

                    JSONObject message = new JSONObject(args[0].toString());

                    Log.d("TESTER_SOCKET", message.toString());

                    // A message lacking deviceId makes getString throw, which ends in the catch
                    // below instead of processing.
                    if(message.getString("deviceId") != null && !DeviceUtils.findDeviceUUID(context).equals(message.getString("deviceId"))){
                        //the specified device is not as the current, do not process
                        Log.d("TESTER_SOCKET", "Not same device!");
                        return;
                    }

                    //Get number of snapshots not yet uploaded if none then leave function
                    int snapshotCount = SnapshotRecordCRUD.count(" WHERE uploadTime=0");

                    // Zero pending records means nothing to upload, so no task is started.
                    if(snapshotCount == 0){
                        //there are no files to upload
                        Log.d("TESTER_SOCKET", "No records!");
                        return;
                    }

                    // THREAD_POOL_EXECUTOR lets the upload run alongside other AsyncTasks instead
                    // of queuing on the serial default executor.
                    new SnapshotAsyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

}
