/*
 * Storage operations on VertoFile rows: wipe all, look up, insert, update.
 */
package app.data.dao;

public interface VertoFileDao {

    void clear();

    VertoFile find(String projectId, String lockId, byte type);

    long insert(VertoFile file);

    void update(VertoFile file);
}
