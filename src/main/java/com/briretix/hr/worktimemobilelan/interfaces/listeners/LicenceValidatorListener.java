/*
 * Licence check outcome callback: an error with a message, or success.
 */
package com.briretix.hr.worktimemobilelan.interfaces.listeners;

public interface LicenceValidatorListener {
    void validationError(String msg);
    void validationOk();
}
