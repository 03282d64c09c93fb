/*
 * Mutable holder for connection and tenant settings. It keeps protocol, ip and port as strings, a
 * mobile UID, a tenant id and password, and the cloud and qrCode flags. No setter or constructor
 * checks its input.
 */
package com.briretix.hr.worktimemobilelan.dtos;

public class LicenceData {

    private String protocol;
    private String ip;
    /**
     * The port stays a String, so any numeric parsing and range check is left to the caller.
     */
    private String port;
    private String mobileUID;
    private String tenantId;
    private String tenantPass;
    private boolean cloud;
    private boolean qrCode;

    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMobileUID(String mobileUID) {
        this.mobileUID = mobileUID;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setTenantPass(String tenantPass) {
        this.tenantPass = tenantPass;
    }

    /**
     * Strings stay null and both flags false until the setters are called.
     */
    public LicenceData() {
    }


    /**
     * Six String parameters in a row mean that swapping two of them, such as ip and port, still
     * compiles; callers must keep this exact order.
     */
    public LicenceData(String protocol, String ip, String port, String mobileUID, String tenantId, String tenantPass, boolean cloud, boolean qrCode) {
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.mobileUID = mobileUID;
        this.tenantId = tenantId;
        this.tenantPass = tenantPass;
        this.cloud = cloud;
        this.qrCode = qrCode;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getMobileUID() {
        return mobileUID;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantPass() {
        return tenantPass;
    }

    public boolean isCloud() {
        return cloud;
    }

    public boolean isQrCode() {
        return qrCode;
    }
}
