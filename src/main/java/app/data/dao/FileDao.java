/*
 * Declares storage of StoredFile rows: insert returning the row id, update, delete, clear-all, and
 * lookup by project and file number.
 */
package app.data.dao;

public interface FileDao {

    void deleteAll();

    void delete(StoredFile file);

    long insert(StoredFile file);

    StoredFile findFile(long proj, byte file);

    void update(StoredFile file);
}
