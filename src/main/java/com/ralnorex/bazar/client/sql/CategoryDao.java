/*
 * Reads and writes Category rows through ORMLite. One call returns every stored row, and the other
 * inserts a list inside one batch. Instances come from DatabaseManager and are reached through
 * DBFactory's shared manager.
 */
package com.ralnorex.bazar.client.sql;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.ralnorex.bazar.client.model.Category;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class CategoryDao extends BaseDaoImpl<Category, Long> {

    /**
     * Protected, so code outside the package gets this DAO from DatabaseManager.getCategoryDao,
     * which caches one per helper.
     */
    protected CategoryDao(ConnectionSource connectionSource, Class<Category> dataClass) throws SQLException {
        super(connectionSource, dataClass);

    }

    public List<Category> getAllCategories() throws SQLException {
        return queryForAll();
    }

    public void putCategories(final List<Category> categoryList) throws SQLException {

        // The batch runs on the manager's cached DAO rather than on this instance, so
        // DBFactory.initManager must have run first; before that, getManager returns null.
        final CategoryDao categoryDao = DBFactory.getManager().getCategoryDao();

        categoryDao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                for (Category category : categoryList) {
                    try {
                        // Uses plain create rather than createOrUpdate. A row that throws is
                        // printed and skipped, and the rest of the batch goes on.
                        categoryDao.create(category);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        });

    }
}
