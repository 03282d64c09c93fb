package com.briretix.hr.worktimemobilelan.utils.database;

import com.briretix.hr.worktimemobilelan.database.crud.UserCRUD;
import com.briretix.hr.worktimemobilelan.database.model.User;

import java.util.List;

import org.json.JSONObject;

public class UserUtil {

    /**
     * Calcula los cambios necesarios para hacer en la Tabla de Usuarios
     *
     * @param response Lista <b>User</b> que contiene la respuesta del Servidor
     * @return <b>JSONObject</b> con la cantidad de Usuarios agregados, actualizados, eliminados y no modificados
     */
    public static JSONObject checkForChanges(List<User> response) {
        long add = 0, update = 0, none = 0, delete = 0;
        JSONObject json = new JSONObject();
        // A null or empty response changes nothing, and users absent from the response are kept.
        if (response != null && !response.isEmpty()) for (User entity : response) {
            // Inactive users are deleted and counted as deleted even if none was stored.
            if (!entity.active) {
                UserCRUD.delete(entity.getUserid());
                delete++;
                continue;
            }
            User old = UserCRUD.getByUserId(entity.getUserid());
            if (old == null) {
                UserCRUD.add(entity);
                add++;
                continue;
            }
            // The comparison skips id, so only the other fields decide whether to update.
            if (ObjectDifferenceComparator.objectDifferenceComaparator(old, entity)) {
                UserCRUD.update(entity);
                update++;
                continue;
            }
            none++;
        }
        // Counted after the changes, so this reflects additions and deletions.
        CommonUtil.fillJSON(json, "total", UserCRUD.countAll());
        CommonUtil.fillJSON(json, "response", response != null ? response.size() : 0);
        CommonUtil.fillJSON(json, "added", add);
        CommonUtil.fillJSON(json, "updated", update);
        CommonUtil.fillJSON(json, "deleted", delete);
        CommonUtil.fillJSON(json, "noAction", none);
        return json;
    }
}
