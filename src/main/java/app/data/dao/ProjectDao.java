/*
 * Declares storage for Project rows: insert returning an id, update, delete, clear-all, lookup by
 * key bytes and a full listing.
 */
package app.data.dao;

import java.util.List;

public interface ProjectDao {

    long insert(Project project);

    void update(Project project);

    void delete(Project project);

    void deleteAll();

    Project findByKey(byte[] key);

    List<Project> getAll();

}
