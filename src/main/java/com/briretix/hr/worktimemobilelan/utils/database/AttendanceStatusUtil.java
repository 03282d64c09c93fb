/*
 * Reconciles stored attendance statuses with a response list, keyed by status code. Missing
 * statuses are added and changed ones updated. Any status in the old list but absent from the
 * response is deleted.
 */
package com.briretix.hr.worktimemobilelan.utils.database;

import com.briretix.hr.worktimemobilelan.database.crud.AttendanceStatusCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class AttendanceStatusUtil {

    public static void checkForChanges(List<AttendanceStatus> response, List<AttendanceStatus> old) {
        // A null or empty response skips everything, so nothing is deleted either.
        if (Objects.nonNull(response) && !response.isEmpty()) {
            // old must be non-null whenever response has entries; toMap throws
            // IllegalStateException if two old entries share a status.
            Map<Integer, AttendanceStatus> map = old.stream().collect(Collectors.toMap(AttendanceStatus::getStatus, attendanceStatus -> attendanceStatus));
            for (AttendanceStatus entity : response) {

                AttendanceStatus oldStatus = AttendanceStatusCRUD.getByStatus(entity.getStatus());
                if (Objects.isNull(oldStatus)) AttendanceStatusCRUD.add(entity);
                else if (ObjectDifferenceComparator.objectDifferenceComaparator(oldStatus, entity))
                    AttendanceStatusCRUD.update(entity);

                // Removing each status seen in the response leaves only the stale ones in the map
                // for deletion below.
                if (map.containsKey(entity.getStatus()))
                    map.remove(entity.getStatus());
            }
            // Statuses left in the map are no longer sent by the server
            if (map.keySet().size() > 0)
                for (int status : map.keySet())
                    AttendanceStatusCRUD.delete(status);
        }
    }

}
