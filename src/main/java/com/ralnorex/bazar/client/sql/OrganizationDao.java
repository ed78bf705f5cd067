/*
 * Stores organizations grouped by a category id. Reads filter on the categoryId column. Writes
 * stamp each organization with the given category and insert or update it by id in one batch. Two
 * deletes clear either one category's rows or the whole table.
 */
package com.ralnorex.bazar.client.sql;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.ralnorex.bazar.client.model.Organization;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class OrganizationDao extends BaseDaoImpl<Organization, Long> {

    protected OrganizationDao(ConnectionSource connectionSource, Class<Organization> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Organization> getOrganizations(long categoryId) throws SQLException {
        // Matches the column named categoryId exactly; an id with no rows gives an empty list.
        return queryForEq("categoryId", categoryId);
    }

    public void putOrganizations(final long categoryId, final List<Organization> organizationList) throws SQLException {

        callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                for (Organization organization : organizationList) {
                    try {
                        // The category passed in overwrites whatever the object held, so every
                        // organization in the list ends up under that one category.
                        organization.setCategoryId(categoryId);
                        // createOrUpdate inserts when the id is new and updates the existing row
                        // otherwise, so writing the same list twice leaves no duplicates; a row
                        // that throws is printed and skipped.
                        createOrUpdate(organization);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        });

    }

    public void clearByCategoryId(long catId) throws SQLException {

        DeleteBuilder<Organization, Long> deleteBuilder = deleteBuilder();
        // Only rows of this category go, so other categories' organizations stay in the table.
        deleteBuilder.where().eq("categoryId", catId);
        PreparedDelete<Organization> deleteQuery = deleteBuilder.prepare();
        delete(deleteQuery);

    }

    public void clear() throws SQLException {

        // No where clause, so every organization row is deleted, whatever its category.
        DeleteBuilder<Organization, Long> deleteBuilder = deleteBuilder();
        PreparedDelete<Organization> deleteQuery = deleteBuilder.prepare();
        delete(deleteQuery);

    }
}
