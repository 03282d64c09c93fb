/*
 * Keeps local user data in step with the server over a socket. A "userDataChange" push is parsed
 * into a User and passed to UserUtil.handleUser. getUserData instead asks for changes since the
 * stored "lastUpdateUser" time. The request time is saved to "tempUpdateUserMillis" before
 * sending. The acknowledgement copies it into "lastUpdateUser" only after UserUtil.checkForChanges
 * has run, so a failed reply leaves the old start point and the next request asks from there
 * again.
 */
package com.briretix.hr.worktimemobilelan.sockets;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.briretix.hr.worktimemobilelan.database.model.User;
import com.briretix.hr.worktimemobilelan.database.util.UserUtil;
import com.briretix.hr.worktimemobilelan.dtos.GetUserDTO;
import com.briretix.hr.worktimemobilelan.utils.Constants;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.List;

import org.json.JSONObject;

public class UserSocket {

    public static void init(final Context context, Socket mSocket) {
        mSocket.on("userDataChange", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // Only a single payload argument is handled; an event with none or with several is
                // ignored.
                if (args.length == 0 || args.length > 1) {
                    return;
                }
                try {
                    User changedUser = Constants.mapper.readValue(args[0].toString(), User.class);
                    UserUtil.handleUser(changedUser);


                    // An updateTime of 0 or below leaves the stored sync point unchanged.
                    if (changedUser.updateTime > 0) {
                        PreferencesUtil.putLongPreference(context, "lastUpdateUser", changedUser.updateTime);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public static void getUserData(final Context context, Socket mSocket) {
        JSONObject json = generateJsonForRequest(context);

        mSocket.emit("getUserData", 1, json, new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    // Expects the reply list under "data" of args[0]. An empty or unparsable reply
                    // is caught and leaves lastUpdateUser unchanged.
                    List<User> userList = Constants.mapper.readValue(((JSONObject) args[0]).getJSONArray("data").toString(), new TypeReference<List<User>>() {
                    });

                    UserUtil.checkForChanges(userList);

                    // tempUpdateUserMillis was written by generateJsonForRequest just before this
                    // request, so the new sync point is the moment the request was built, not the
                    // moment the reply arrived.
                    PreferencesUtil.putLongPreference(context, "lastUpdateUser",
                            PreferencesUtil.getLongPreference(context, "tempUpdateUserMillis", 0));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Uses one timestamp both as the stored pending sync point and as the end of the requested
     * window. The start is lastUpdateUser, which is 0 until a sync has completed.
     */
    private static JSONObject generateJsonForRequest(Context context) {
        long nowMillis = System.currentTimeMillis();

        PreferencesUtil.putLongPreference(context, "tempUpdateUserMillis", nowMillis);

        GetUserDTO getUserDTO = new GetUserDTO(
                PreferencesUtil.getLongPreference(context, "lastUpdateUser", 0), nowMillis);

        return getUserDTO.toJSON();
    }
}
