/*
 * Holds one row of the counters table as a mutable bean: a chip number, a timestamp, wake-up, open
 * and close counts, a status, an application time, firmware and hardware revisions, and a product
 * id and name. CounterDaoImpl reads the getters to bind SQL parameters. On reads it rebuilds each
 * row with the no-argument constructor and then every setter. An id of 0 marks an object that has
 * not been stored: isNew() tests exactly that, and the insert SQL turns that 0 into NULL.
 */
package app.data.dao;

public class Counter {

    /**
     * Row key; it stays 0 until set, which is the value isNew() and the insert statement treat as
     * not yet stored.
     */
    private long id;
    private String chipNo;
    private long timestamp;
    private int wakeUps;
    private int opens;

    private int closes;

    private int status;

    private long appTime;

    private int fwVersion;

    private long hwRevision;

    private long productId;

    private String productName;

    public Counter() {}

    public long getAppTime() {
        return appTime;
    }

    public String getChipNo() {
        return chipNo;
    }

    public int getCloses() {
        return closes;
    }

    public int getFwVersion() {
        return fwVersion;
    }

    public long getHwRevision() {
        return hwRevision;
    }

    public long getId() {
        return id;
    }

    public int getOpens() {
        return opens;
    }

    public long getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getWakeUps() {
        return wakeUps;
    }

    /**
     * True only while id is 0, so a Counter read back by getAll() reports whatever its stored id
     * implies.
     */
    public boolean isNew() {
        return id == 0;
    }

    public void setAppTime(long appTime) {
        this.appTime = appTime;
    }

    public void setChipNo(String chipNo) {
        this.chipNo = chipNo;
    }

    public void setCloses(int closes) {
        this.closes = closes;
    }

    public void setFwVersion(int fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setHwRevision(long hwRevision) {
        this.hwRevision = hwRevision;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOpens(int opens) {
        this.opens = opens;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setWakeUps(int wakeUps) {
        this.wakeUps = wakeUps;
    }

    /**
     * Fills every column except id, so a Counter built here counts as new until setId is called,
     * for example with the value CounterDao.insert returns.
     */
    public Counter(String chipNo, long timestamp, int wakeUps, int opens, int closes, int status, long appTime, int fwVersion, long hwRevision, long productId, String productName) {
        this.chipNo = chipNo;
        this.timestamp = timestamp;
        this.wakeUps = wakeUps;
        this.opens = opens;
        this.closes = closes;
        this.status = status;
        this.appTime = appTime;
        this.fwVersion = fwVersion;
        this.hwRevision = hwRevision;
        this.productId = productId;
        this.productName = productName;
    }
}
