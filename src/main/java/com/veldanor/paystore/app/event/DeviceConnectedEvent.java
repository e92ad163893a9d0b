package com.veldanor.paystore.app.event;

/**
 * Posted on EventBus once a device is connected and saved, so the device list shows the saved row.
 */
public class DeviceConnectedEvent {

    private final String address;

    public DeviceConnectedEvent(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
