/*
 * Callback contract with one method that receives a result as a String.
 */
package com.briretix.hr.worktimemobilelan.interfaces;

public interface SnapshotCallback {
    void VolleyResponse(String result);
}
