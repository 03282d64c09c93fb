/*
 * Plain holder that pairs an integer id with a company id, built empty and filled through setters,
 * or built through the two-argument constructor.
 */
package com.briretix.hr.worktimemobilelan.database.model;

public class QRCode {
    private int id;
    private int companyId;

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public QRCode(){

    }

    public QRCode(int id, int companyId){
        this.id = id;
        this.companyId = companyId;
    }

    public int getId() {
        return id;
    }

    public int getCompanyId() {
        return companyId;
    }
}
