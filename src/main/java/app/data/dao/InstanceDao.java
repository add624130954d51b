/*
 * Declares insert, update, clear-all and a single-record read for Instance rows.
 */
package app.data.dao;

public interface InstanceDao {

    void deleteAll();

    long insert(Instance instance);

    void update(Instance instance);

    Instance get();


}
