/*
 * A plain holder of three strings, set and read through accessors. It carries no ORMLite
 * annotations, so nothing here maps it to a table.
 */
package com.zaldedor.cas.orm.entity.virtual;

/**
 * Licence data from the server: the signature of the licence file, where to download it, and
 * its encrypted key.
 */
public class License extends VirtualEntity {

    private String signature;
    private String url;
    private String eKey;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEKey() {
        return eKey;
    }

    public void setEKey(String eKey) {
        this.eKey = eKey;
    }
}
