/*
 * Keeps the stored countries as a plain set of names. Reads return either all Country rows or just
 * their names in query order. A write replaces the whole table with new rows built from a list of
 * strings, inside one batch.
 */
package com.ralnorex.bazar.client.sql;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.ralnorex.bazar.client.model.Country;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CountryDao extends BaseDaoImpl<Country, Integer> {

    protected CountryDao(ConnectionSource connectionSource, Class<Country> dataClass) throws SQLException {
        super(connectionSource, dataClass);

    }

    public List<Country> getAll() throws SQLException {
        return queryForAll();
    }

    public List<String> getAllCountryNames() throws SQLException {

        List<Country> countryList = getAll();
        // Sized to the row count, so the list is filled without regrowing; an empty table gives an
        // empty list.
        List<String> countryNames = new ArrayList<>(countryList.size());

        for (Country country : countryList) {
            countryNames.add(country.getName());
        }

        return countryNames;
    }

    public void putCountries(final List<String> countryList) throws SQLException {

        // A delete builder with no where clause removes every Country row, so putCountries
        // replaces the table instead of merging into it. With stored rows A and B and input ["B",
        // "C"], the table ends with rows B and C.
        DeleteBuilder<Country, Integer> deleteBuilder = deleteBuilder();
        PreparedDelete<Country> deleteQuery = deleteBuilder.prepare();
        delete(deleteQuery);

        final CountryDao countryDao = DBFactory.getManager().getCountryDao();

        countryDao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                for (String country : countryList) {
                    try {
                        // Each name becomes a new Country; a name whose insert throws is printed
                        // and skipped while the others are still inserted.
                        countryDao.create(new Country(country));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        });

    }
}
