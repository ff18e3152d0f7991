/*
 * OrmLite helper that creates the user and answer-content tables on first open and hands out their
 * DAOs. Each DAO is made once and kept for later calls.
 */
package com.ralvavia.ephsp.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralvavia.ephsp.model.AContent;
import com.ralvavia.ephsp.model.User;

import java.sql.SQLException;

/**
 * The app's database: users and answer contents.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "ephsp.db";
	/**
	 * The open helper calls onUpgrade when this number rises above the stored one.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<User, String> userDao;
	private Dao<AContent, Integer> acontentDao;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, AContent.class);
		} catch (SQLException e) {
			// The override cannot throw SQLException, so a failed table creation is rethrown
			// unchecked and stops database creation.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	public Dao<User, String> getUserDao() throws SQLException {
		if (userDao == null) {
			// If getDao throws SQLException, the field stays null and the next call tries again.
			userDao = getDao(User.class);
		}
		return userDao;
	}

	public Dao<AContent, Integer> getAContentDao() throws SQLException {
		if (acontentDao == null) {
			acontentDao = getDao(AContent.class);
		}
		return acontentDao;
	}
}
