/*
 * Plain holder for one verto_files row: a numeric id, the project and lock strings it is filed
 * under, a one-byte file type and the raw content bytes. The field constructor leaves id at 0, so
 * the object reports itself unsaved until setId is called.
 */
package app.data.dao;

public class VertoFile {
    private long id;
    private String projectId;
    private String lockId;
    /**
     * Stored as an integer column and matched exactly by VertoFileDao.find.
     */
    private byte fileType;
    private byte[] content;

    public VertoFile() {
        this.content = null;
    }

    public VertoFile(String projectId,
                     String lockId,
                     byte fileType,
                     byte[] content) {
        this.projectId = projectId;
        this.lockId = lockId;
        this.fileType = fileType;
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    public byte getFileType() {
        return fileType;
    }

    public long getId() {
        return id;
    }

    public String getLockId() {
        return lockId;
    }

    public String getProjectId() {
        return projectId;
    }

    // An id of 0 means the row has not been inserted yet.
    public boolean isUnsaved() {
        return id == 0;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setFileType(byte fileType) {
        this.fileType = fileType;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
