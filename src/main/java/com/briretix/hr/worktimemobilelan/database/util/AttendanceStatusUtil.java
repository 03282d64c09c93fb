/*
 * Brings the stored attendance statuses in line with a fetched list, keyed by status code. Each
 * incoming status is added if the database has no row for its code, or updated if the field
 * comparator reports a difference. Codes found in the old list but missing from the response are
 * then deleted. A null or empty response changes nothing, not even deletions.
 */
package com.briretix.hr.worktimemobilelan.database.util;

import com.briretix.hr.worktimemobilelan.database.crud.AttendanceStatusCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AttendanceStatusUtil {

    public static void checkForChanges(List<AttendanceStatus> response, List<AttendanceStatus> old) {
        if (response != null && !response.isEmpty()) {
            // Collectors.toMap throws IllegalStateException if old holds two entries with the same
            // status, and old must not be null once the response is non-empty.
            Map<Integer, AttendanceStatus> map = old.stream()
                    .collect(Collectors.toMap(AttendanceStatus::getStatus, status -> status));
            for (AttendanceStatus entity : response) {
                // Whether a status exists is read from the database, not from the old list, so the
                // two sources can disagree.
                AttendanceStatus oldEntity = AttendanceStatusCRUD.getByStatus(entity.getStatus());
                if (oldEntity == null) {
                    AttendanceStatusCRUD.add(entity);
                } else {
                    if (ObjectDifferenceComparator.objectDifferenceComaparator(oldEntity, entity)) {
                        AttendanceStatusCRUD.update(entity);
                    }
                }
                if (map.containsKey(entity.getStatus())) {
                    map.remove(entity.getStatus());
                }
            }
            // statuses left in the map are no longer present in the response
            if (map.keySet().size() > 0) {
                for (int e : map.keySet()) {
                    AttendanceStatusCRUD.delete(e);
                }
            }
        }
    }
}
