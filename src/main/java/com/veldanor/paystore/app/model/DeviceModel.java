/*
 * Holds a Bluetooth device's name and address, fixed when it is built, plus a paired flag and a
 * type that are only written through setters.
 */
package com.veldanor.paystore.app.model;

/**
 * A Bluetooth device as the setup screen lists it.
 */
public class DeviceModel {

    private String name;
    private String address;
    /**
     * paired and type stay false and 0 until their setters run; toString is their only reader
     * here.
     */
    private boolean paired;
    private int type;

    public DeviceModel(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "DeviceModel{name=" + name + ", address=" + address + ", paired=" + paired + ", type=" + type + "}";
    }
}
