/*
 * Carries two long timestamps and turns them into a JSON object under the keys lastUpdateTime and
 * currentTime, using JSONUtil.
 */
package com.briretix.hr.worktimemobilelan.dtos;

import com.briretix.hr.worktimemobilelan.utils.JSONUtil;

import org.json.JSONObject;

public class GetUserDTO {
    private long lastUpdateTime;
    private long currentTime;

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Leaves both timestamps at 0, which toJSON then writes as 0.
     */
    public GetUserDTO() {

    }

    public GetUserDTO(long lastUpdateTime, long currentTime) {
        this.lastUpdateTime = lastUpdateTime;
        this.currentTime = currentTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Builds a new JSONObject on every call, so changes made later through the setters appear in
     * the next call's result.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json, "lastUpdateTime", lastUpdateTime);
        JSONUtil.addToJSONObject(json, "currentTime", currentTime);
        return json;
    }
}
