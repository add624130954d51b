/*
 * Supplies the DAOs and the SQLite open helper that Room needs for TransponderRepository. Each DAO
 * is built once, bound to this database, and returned by its accessor. The helper runs the CREATE
 * statements when the file is first created and starts invalidation tracking on every open.
 * clearAllTables empties the five tables one DAO at a time.
 */
package com.quarono.transponderapp.db;

import app.data.dao.CounterDao;
import app.data.dao.CounterDaoImpl;
import app.data.dao.FileDao;
import app.data.dao.FileDaoImpl;
import app.data.dao.InstanceDao;
import app.data.dao.InstanceDaoImpl;
import app.data.dao.ProjectDao;
import app.data.dao.ProjectDaoImpl;
import app.data.dao.VertoFileDao;
import app.data.dao.VertoFileDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Written by hand in place of Room's generated class: Room.databaseBuilder finds it by this name.
 * The open helper creates the five tables with the columns the DAOs read and write.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TransponderRepository_Impl extends TransponderRepository {
  // Run in this order by onCreate. files.project holds a projects row id, matching how
  // TransponderRepository.getFile looks files up.
  private static final String[] CREATE = {
    "CREATE TABLE IF NOT EXISTS `counters` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chipNo` TEXT, `timestamp` INTEGER NOT NULL, `wakeUps` INTEGER NOT NULL, `opens` INTEGER NOT NULL, `closes` INTEGER NOT NULL, `status` INTEGER NOT NULL, `appTime` INTEGER NOT NULL, `fwVersion` INTEGER NOT NULL, `hwRevision` INTEGER NOT NULL, `productId` INTEGER NOT NULL, `productName` TEXT)",
    "CREATE TABLE IF NOT EXISTS `files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `project` INTEGER NOT NULL, `fileNo` INTEGER NOT NULL, `content` BLOB)",
    "CREATE TABLE IF NOT EXISTS `instances` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` BLOB, `transponderId` BLOB, `mainCert` BLOB, `mainKey` BLOB, `lastAppId` INTEGER NOT NULL)",
    "CREATE TABLE IF NOT EXISTS `projects` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` BLOB, `appId` BLOB, `appCert` BLOB, `appCertKey` BLOB, `appKey` BLOB)",
    "CREATE TABLE IF NOT EXISTS `verto_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` TEXT, `lockId` TEXT, `fileType` INTEGER NOT NULL, `content` BLOB)"
  };

  // Built during construction with this database, so every accessor returns the same DAO for the
  // object's lifetime.
  private final CounterDao counterDao = new CounterDaoImpl(this);

  private final FileDao fileDao = new FileDaoImpl(this);

  private final InstanceDao instanceDao = new InstanceDaoImpl(this);

  private final ProjectDao projectDao = new ProjectDaoImpl(this);

  private final VertoFileDao vertoFileDao = new VertoFileDaoImpl(this);

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // 1 is the schema version handed to the open helper.
    final SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        for (String sql : CREATE) {
          db.execSQL(sql);
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The invalidation tracker needs the opened database before it can watch the tables.
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onUpgrade(final SupportSQLiteDatabase db, final int oldVersion, final int newVersion) {
      }
    };
    // Uses the factory, context and name from Room's configuration, so the file name is the one
    // given in getInstance.
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(callback).build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty; the names are the tables being
    // watched.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "counters", "files", "instances", "projects", "verto_files");
  }

  @Override
  public void clearAllTables() {
    // Deletes through each DAO in turn; verto_files uses its DAO's clear.
    counterDao.deleteAll();
    fileDao.deleteAll();
    instanceDao.deleteAll();
    projectDao.deleteAll();
    vertoFileDao.clear();
  }

  @Override
  protected CounterDao counterDao() {
    return counterDao;
  }

  @Override
  protected FileDao fileDao() {
    return fileDao;
  }

  @Override
  protected InstanceDao instanceDao() {
    return instanceDao;
  }

  @Override
  protected ProjectDao projectDao() {
    return projectDao;
  }

  @Override
  protected VertoFileDao vertoFileDao() {
    return vertoFileDao;
  }
}
