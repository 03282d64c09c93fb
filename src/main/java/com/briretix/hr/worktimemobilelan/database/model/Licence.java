/*
 * Mutable record of a licence entry: a company id, a mobile UID string, an activated flag, an
 * activation time and the rb value. It is either built empty and filled through setters, or built
 * in one step through one of the two value constructors.
 */
package com.briretix.hr.worktimemobilelan.database.model;

public class Licence {
    private int rb;
    private int companyId;
    private String mobileUID;
    private boolean activated;
    private long activation_time;

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public void setActivation_time(long activation_time) {
        this.activation_time = activation_time;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public void setMobileUID(String mobileUID) {
        this.mobileUID = mobileUID;
    }

    public void setRb(int rb) {
        this.rb = rb;
    }

    /**
     * Leaves every field at its Java default (0, null, false) until the setters are called.
     */
    public Licence() {
    }

    public Licence(int rb, int companyId, String mobileUID, boolean activated, long activation_time) {
        this.rb = rb;
        this.companyId = companyId;
        this.mobileUID = mobileUID;
        this.activated = activated;
        this.activation_time = activation_time;
    }

    public int getRb() {
        return rb;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getMobileUID() {
        return mobileUID;
    }

    public boolean isActivated() {
        return activated;
    }

    public long getActivation_time() {
        return activation_time;
    }

    /**
     * Sets only rb, companyId and mobileUID, so the entry starts with activated false and
     * activation_time 0 until the setters change them.
     */
    public Licence(int rb, int companyId, String mobileUID) {
        this.rb = rb;
        this.companyId = companyId;
        this.mobileUID = mobileUID;
    }
}
