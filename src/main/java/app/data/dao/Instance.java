/*
 * Mutable bean for one row of the instances table: a row id, four byte-array fields and a
 * lastAppId number. Getters return the stored arrays themselves. An id of 0 marks an unsaved
 * object, which isNew() tests.
 */
package app.data.dao;

public class Instance {

    private long id;
    private byte[] deviceId;

    private byte[] transponderId;
    private byte[] mainCert;
    private byte[] mainKey;

    /**
     * Starts at 0 for a fresh object; a row read by InstanceDaoImpl.get() overwrites it.
     */
    private long lastAppId = 0;

    public byte[] getDeviceId() {
        return deviceId;
    }

    public long getId() {
        return id;
    }

    public long getLastAppId() {
        return lastAppId;
    }

    public byte[] getMainCert() {
        return mainCert;
    }

    public byte[] getMainKey() {
        return mainKey;
    }

    public byte[] getTransponderId() {
        return transponderId;
    }

    public boolean isNew() {
        return id == 0;
    }

    public void setDeviceId(byte[] deviceId) {
        this.deviceId = deviceId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastAppId(long lastAppId) {
        this.lastAppId = lastAppId;
    }

    public void setMainCert(byte[] mainCert) {
        this.mainCert = mainCert;
    }

    public void setMainKey(byte[] mainKey) {
        this.mainKey = mainKey;
    }


    public void setTransponderId(byte[] transponderId) {
        this.transponderId = transponderId;
    }
}
