/*
 * Mutable bean for one files row: a row id, the owning project's id, a one-byte file number and a
 * nullable content blob. An id of 0 marks an unsaved file.
 */
package app.data.dao;

public class StoredFile {

    private long id;

    private long project;

    private byte fileNo;

    public byte[] getContent() {
        return content;
    }

    public byte getFileNo() {
        return fileNo;
    }

    public long getId() {
        return id;
    }

    public long getProject() {
        return project;
    }

    private byte[] content = null;

    public boolean isNew() {
        return id == 0;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setFileNo(byte fileNo) {
        this.fileNo = fileNo;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProject(long project) {
        this.project = project;
    }

    public StoredFile() {}

    /**
     * Copies the project's id at this moment, so a Project still at id 0 yields a file tied to
     * project 0. A later setId on the Project does not reach this file.
     */
    public StoredFile(Project project, byte fileNo) {
        this.project = project.getId();
        this.fileNo = fileNo;
    }
}
