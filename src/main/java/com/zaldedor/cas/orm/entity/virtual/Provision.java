/*
 * Plain bean holding a pin, the device's SSL and SSH public keys, and the server's public key,
 * each as a string. It has no ORMLite annotations and no logic, so every field starts null and
 * changes only through its setter.
 */
package com.zaldedor.cas.orm.entity.virtual;

public class Provision extends VirtualEntity {

    private String pin;
    private String devicePublicKeySsl;
    private String devicePublicKeySsh;
    private String serverPublicKey;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getDevicePublicKeySsl() {
        return devicePublicKeySsl;
    }

    public void setDevicePublicKeySsl(String devicePublicKeySsl) {
        this.devicePublicKeySsl = devicePublicKeySsl;
    }

    public String getDevicePublicKeySsh() {
        return devicePublicKeySsh;
    }

    public void setDevicePublicKeySsh(String devicePublicKeySsh) {
        this.devicePublicKeySsh = devicePublicKeySsh;
    }

    public String getServerPublicKey() {
        return serverPublicKey;
    }

    public void setServerPublicKey(String serverPublicKey) {
        this.serverPublicKey = serverPublicKey;
    }
}
