/*
 * A plain holder of a version string and a url, set and read through bean accessors, with no
 * ORMLite annotations.
 */
package com.zaldedor.cas.orm.entity.virtual;

/**
 * A software version the server offers, with the URL of its package.
 */
public class SoftwareVersion extends VirtualEntity {

    private String url;
    private String version;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
