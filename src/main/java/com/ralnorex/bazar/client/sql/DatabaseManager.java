/*
 * Opens the SQLite database through ORMLite and creates the Category, Organization and Country
 * tables on first use. When the schema version rises, it drops and recreates all three tables. It
 * also builds one DAO of each kind on its connection source on first request and caches it, so
 * every caller shares the same DAO objects.
 */
package com.ralnorex.bazar.client.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralnorex.bazar.client.model.Category;
import com.ralnorex.bazar.client.model.Country;
import com.ralnorex.bazar.client.model.Organization;

import java.sql.SQLException;

public class DatabaseManager extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "BAZAR_KG";
    /**
     * Raising this number makes Android run onUpgrade on the next open, which drops and recreates
     * all three tables, so every cached row is lost.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "bazar.db";

    private CategoryDao categoryDao = null;
    private OrganizationDao organizationDAO = null;
    private CountryDao countryDao = null;

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

        try {
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Organization.class);
            TableUtils.createTable(connectionSource, Country.class);

        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            // Rethrown unchecked because this override cannot declare SQLException; the failure
            // surfaces from whatever call opened the database.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVer, int newVer) {

        try {
            // The true flag makes ORMLite ignore errors such as a missing table, so a partly built
            // database still upgrades; onCreate then creates all three tables again.
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, Organization.class, true);
            TableUtils.dropTable(connectionSource, Country.class, true);

            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVer);
            throw new RuntimeException(e);
        }
    }

    /**
     * Built on the first call, and the same instance is returned on later calls until close clears
     * the field.
     */
    public OrganizationDao getOrganizationDAO() throws SQLException {

        if (organizationDAO == null) {
            organizationDAO = new OrganizationDao(getConnectionSource(), Organization.class);
        }

        return organizationDAO;
    }

    public CategoryDao getCategoryDao() throws SQLException {

        if (categoryDao == null) {
            categoryDao = new CategoryDao(getConnectionSource(), Category.class);
        }

        return categoryDao;
    }

    public CountryDao getCountryDao() throws SQLException {

        if (countryDao == null) {
            countryDao = new CountryDao(getConnectionSource(), Country.class);
        }

        return countryDao;
    }


    @Override
    public void close() {
        super.close();

        // Dropping these references makes the next getCategoryDao and getOrganizationDAO calls
        // build new DAOs from the helper's connection source.
        categoryDao = null;
        organizationDAO = null;
    }
}
