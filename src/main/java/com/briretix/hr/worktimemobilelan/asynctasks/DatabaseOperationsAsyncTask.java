/*
 * Stamps an upload time on stored attendance or snapshot records, off the UI thread. The caller
 * passes the record ids in the constructor and an action string to execute(). That action chooses
 * which table is touched. Each id is loaded, then has uploadTime set to the current clock, then is
 * written back.
 */
package com.briretix.hr.worktimemobilelan.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.SnapshotRecord;

import java.util.List;

public class DatabaseOperationsAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "NFCTagAsyncTask";

    public static final String ACTION_UPDATE_ATTENDANCE = "updateAttendance";
    public static final String ACTION_UPDATE_SNAPSHOTS = "updateSnapshots";

    public Context ctx;
    List<Integer> ids;

    public DatabaseOperationsAsyncTask(Context context, List<Integer> ids) {
        this.ctx = context;
        this.ids = ids;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        // params[0] must be one of the two action constants. Any other string leaves the database
        // untouched but still returns "OK". An empty params array throws here.
        if (params[0].equals(ACTION_UPDATE_ATTENDANCE)) {
            updateAttendance(this.ids);
        } else if (params[0].equals(ACTION_UPDATE_SNAPSHOTS)){
            updateSnapshots(this.ids);
        }

        return "OK";
    }

    @Override
    protected void onPostExecute(String result) {

    }

    /**
     * Ids are handled in list order, and an id with no stored record (getById returns null) is
     * skipped silently. currentTimeMillis is read per record, so records in one batch can get
     * slightly different times.
     */
    public void updateAttendance(List<Integer> ids){
        for(int id : ids){
            AttendanceRecord attendanceRecord = AttendanceRecordCRUD.getById(id);
            if(attendanceRecord != null){
                attendanceRecord.uploadTime = System.currentTimeMillis();
                AttendanceRecordCRUD.update(attendanceRecord);
            }
        }
    }

    /**
     * Mirrors updateAttendance for snapshot records.
     */
    public void updateSnapshots(List<Integer> ids){
        for(int id : ids){
            SnapshotRecord record = SnapshotRecordCRUD.getById(id);
            if(record != null){
                record.uploadTime = System.currentTimeMillis();
                SnapshotRecordCRUD.update(record);
            }
        }
    }
}
