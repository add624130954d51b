/*
 * Declares insert returning the new row id, update, clear-all and a full listing of Counter rows.
 */
package app.data.dao;

import java.util.List;

public interface CounterDao {

    long insert(Counter counter);

    void update(Counter counter);

    void deleteAll();

    List<Counter> getAll();

}
