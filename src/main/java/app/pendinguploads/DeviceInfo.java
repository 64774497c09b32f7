/*
 * Produces a stable device id by reading it from the settings and creating a random UUID only when
 * none is stored; the time helpers are static and read the system clock.
 */
package app.pendinguploads;

import java.util.UUID;

/**
 * Identity of this device for the pings: a random id made on first use and kept in the settings,
 * and the instance number of this SDK.
 */
class DeviceInfo {
    private final String deviceId;
    private final int instanceId;

    DeviceInfo(SettingsStore settings, int instanceId) {
        String id = settings.getValue("sdk_deviceId", "");
        // An empty stored value means no id yet; writing the new one back lets later instances and
        // processes reuse it.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            settings.setValue("sdk_deviceId", id);
        }
        this.deviceId = id;
        this.instanceId = instanceId;
    }

    String getDeviceId() {
        return deviceId;
    }

    int getInstanceId() {
        return instanceId;
    }

    /**
     * The send time put into pings, in ms.
     */
    static long getSendTime() {
        return getCurrentTime();
    }

    /**
     * Now, in ms.
     */
    static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
