/*
 * Gives typed access to five DAOs that the subclass supplies. getInstance builds one database per
 * process, and every other method delegates to a single DAO call. The save methods choose between
 * insert and update using the entity's own new-or-unsaved check, then write the returned row id
 * back into the object. Because Room is built here without main-thread queries, callers must use
 * these methods off the main thread, as the tests do with onWorker.
 */
package com.quarono.transponderapp.db;

import app.data.dao.Counter;
import app.data.dao.CounterDao;
import app.data.dao.FileDao;
import app.data.dao.Instance;
import app.data.dao.InstanceDao;
import app.data.dao.Project;
import app.data.dao.ProjectDao;
import app.data.dao.StoredFile;
import app.data.dao.VertoFile;
import app.data.dao.VertoFileDao;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.List;

/**
 * The app's Room database and the one way to it. A save inserts a new row (id 0) and gives the
 * object the new id, or updates the row of its id.
 */
public abstract class TransponderRepository extends RoomDatabase {
    /**
     * volatile, so a thread that sees a non-null value also sees a fully built database.
     */
    private static volatile TransponderRepository instance;

    protected abstract CounterDao counterDao();

    protected abstract FileDao fileDao();

    protected abstract InstanceDao instanceDao();

    protected abstract ProjectDao projectDao();

    protected abstract VertoFileDao vertoFileDao();

    public static TransponderRepository getInstance(Context context) {
        // Double-checked: the lock is taken only while no instance exists, and the second check
        // stops two racing threads from building two databases.
        if (instance == null) {
            synchronized (TransponderRepository.class) {
                if (instance == null) {
                    // The application context keeps the database from holding on to whichever
                    // activity called first.
                    instance = Room.databaseBuilder(context.getApplicationContext(), TransponderRepository.class, "transponder.db").build();
                }
            }
        }
        return instance;
    }

    public Instance getAppInstance() {
        return instanceDao().get();
    }

    public void saveInstance(Instance appInstance) {
        if (appInstance.isNew()) {
            // The new row id goes back into the object, so a second save of the same object
            // updates the row rather than inserting another.
            appInstance.setId(instanceDao().insert(appInstance));
        } else {
            instanceDao().update(appInstance);
        }
    }

    public List<Project> getAllProjects() {
        return projectDao().getAll();
    }

    public Project getProjectById(byte[] projectId) {
        return projectDao().findByKey(projectId);
    }

    public void saveProject(Project project) {
        if (project.isNew()) {
            project.setId(projectDao().insert(project));
        } else {
            projectDao().update(project);
        }
    }

    public void deleteProject(Project project) {
        projectDao().delete(project);
    }

    /**
     * Keyed by the project's row id, not by its projectId bytes.
     */
    public StoredFile getFile(Project project, byte fileNo) {
        return fileDao().findFile(project.getId(), fileNo);
    }

    public void saveFile(StoredFile file) {
        if (file.isNew()) {
            file.setId(fileDao().insert(file));
        } else {
            fileDao().update(file);
        }
    }

    public void deleteFile(StoredFile file) {
        fileDao().delete(file);
    }

    public List<Counter> getAllCounters() {
        return counterDao().getAll();
    }

    public void saveCounters(Counter counter) {
        if (counter.isNew()) {
            counter.setId(counterDao().insert(counter));
        } else {
            counterDao().update(counter);
        }
    }

    public void clearCounters() {
        counterDao().deleteAll();
    }

    public VertoFile getVertoFile(String projectId, String lockId, byte type) {
        return vertoFileDao().find(projectId, lockId, type);
    }

    public void saveVertoFile(VertoFile file) {
        if (file.isUnsaved()) {
            file.setId(vertoFileDao().insert(file));
        } else {
            vertoFileDao().update(file);
        }
    }

    public void clearAll() {
        // Implemented DAO by DAO in TransponderRepository_Impl, emptying all five tables.
        clearAllTables();
    }
}
