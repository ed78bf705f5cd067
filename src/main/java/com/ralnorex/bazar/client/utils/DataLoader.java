/*
 * Fetches the organization list from the remote API and stores it in the local database. The
 * constructor refuses to build a loader unless the shared database manager exists and is open, so
 * loadData can go straight from the network call to a batched insert. A static helper separately
 * starts an asynchronous request for the user's own rating of a container.
 */
package com.ralnorex.bazar.client.utils;

import com.ralnorex.bazar.client.api.Api;
import com.ralnorex.bazar.client.api.Params;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.sql.DBFactory;
import com.ralnorex.bazar.client.sql.OrganizationDao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public final class DataLoader {

    private Api api;

    public DataLoader() {
        if (DBFactory.getManager() == null || !DBFactory.getManager().isOpen()) {
            throw new IllegalStateException("Database manager must be instantiated and opened");
        }

        api = new Api(ApiHelper.HOST);
    }

    public void loadData() throws IOException, SQLException {
        List<Organization> organizationList = loadOrganizationList();
        putToDb(organizationList);
    }

    private Params initParams() {
        return new Params();
    }

    @SuppressWarnings("unchecked")
    public List<Organization> loadOrganizationList() throws IOException {
        return (List<Organization>) api.doCommand(Api.Command.GET_ORGANIZATIONS, initParams()).getData();
    }

    public void putToDb(final List<Organization> organizationList) throws SQLException {
        final OrganizationDao organizationDAO = DBFactory.getManager().getOrganizationDAO();

        // All inserts run as one batch task on the DAO instead of as separate create calls.
        organizationDAO.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Organization organization : organizationList) {
                    organizationDAO.create(organization);
                }

                return null;
            }
        });
    }
    public static void loadMyRate(String userToken, String containerId, ApiHelper.OnResponseReceiver responseReceiver) {
        // The container id is appended before the user token, so the request path carries them in
        // that order.
        new ApiHelper(Api.Command.GET_MY_STAR, new Params().putUrlPostfix(containerId).putUrlPostfix(userToken), responseReceiver).execute();
    }
}
