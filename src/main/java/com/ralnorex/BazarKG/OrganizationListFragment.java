/*
 * Shows a list of organizations that is filtered by the session's country, price-category and
 * distance settings and sorted by rate or by distance. As each row is bound, the code fetches that
 * organization's route distance from the current location and its rating from the server, in the
 * background. While a value is being fetched it is set to NaN, so it is asked for only once, and
 * the row is updated only if it still shows the same position. A shared location controller
 * delivers fixes to the fragment. Search callbacks replace the adapter's contents with the objects
 * found.
 */
package com.ralnorex.BazarKG;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnorex.BazarKG.adapters.OrganizationAdapter;
import com.ralnorex.bazar.client.api.Api;
import com.ralnorex.bazar.client.api.Params;
import com.ralnorex.bazar.client.api.ResponseDto;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.utils.ApiHelper;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.GeneralUtils;
import com.ralnorex.bazar.client.utils.GoogleDirections;
import com.ralnorex.bazar.client.utils.LocationController;
import com.ralnorex.bazar.client.utils.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as both the search handler for the header and a listener for location fixes, so its list is
 * driven by filtering, search results and location changes.
 */
public class OrganizationListFragment extends Fragment implements HeaderFragment.OnSearchHandler<Organization>, LocationController.ILocationChangeListener {

    private ListView lvContainerList;
    /**
     * Set in onCreateView. updateData and onLocationChanged use it without a null check, so they
     * rely on onCreateView having run first.
     */
    private OrganizationAdapter organizationAdapter = null;
    /**
     * Latest fix from the controller. Until the first fix arrives it is null, and no distance
     * requests are made.
     */
    private Location location;
    /**
     * Result of the last updateData, which onPrepareData hands to the search. It is null before
     * the first updateData.
     */
    private List<Organization> filteredOrganizationList;
    /**
     * Leaves the organization list null, so updateData produces an empty list.
     */
    @Deprecated
    public OrganizationListFragment() {        
    }

    /**
     * Called on the UI thread with the distance that requestDistance computed. The tags are passed
     * through unchanged.
     */
    private interface OnDistanceReceived{
        void onReceive(float distance, Object... tags);
    }
    private boolean onlyUserRatedContainers;
    /**
     * Organizations in this list are written to in place (distance and rate), so fetched values
     * carry over between updateData calls.
     */
    private List<Organization> organizationList;

    public OrganizationListFragment(boolean onlyUserRatedContainers, List<Organization> organizationList) {

        this.onlyUserRatedContainers = onlyUserRatedContainers;
        this.organizationList = organizationList;        
    }
    private OrganizationAdapter.OnImageClickListener imageClickListener = new OrganizationAdapter.OnImageClickListener() {
        @Override
        public void onClick(String[] images, int position) {
            openImage(images, position);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_container_list, null);
        lvContainerList = rootView.findViewById(R.id.fcl_lvList);

        lvContainerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d("BAZAR_KG", String.format("OnScroll: first: %d, visible: %d; total: %d", firstVisibleItem, visibleItemCount, totalItemCount));

            }
        });
        lvContainerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getTag().getClass() == OrganizationAdapter.ContainerHolder.class) {
                    openContainer(((OrganizationAdapter.ContainerHolder) view.getTag()).organization);
                }
            }
        });


        DisplayImageOptions displayOptions = prepareImageDisplayOptions();

        // The adapter starts empty and is filled by updateData. The bind listener below starts the
        // fetches for each row.
        organizationAdapter = new OrganizationAdapter(getActivity(), R.layout.container_item, new ArrayList<Organization>(),
                imageClickListener, displayOptions, ApiHelper.THUMBS_HOST_URL, new OrganizationAdapter.OnGetViewListener() {
            @Override
            public void onGetView(final int position, final Organization item,final OrganizationAdapter.ContainerHolder containerHolder) {

                // A null distance means it has never been requested. Setting NaN marks the request
                // as in flight, so rebinding the same item does not start another one. A request
                // also needs a location fix and both coordinates.
                if (item.getDistance() == null && location != null && item.getLat() != null && item.getLng() != null) {
                    item.setDistance(Float.NaN);

                    GoogleDirections.LatLng start = new GoogleDirections.LatLng(location.getLatitude(), location.getLongitude());
                    GoogleDirections.LatLng dest = new GoogleDirections.LatLng(item.getLat().doubleValue(), item.getLng().doubleValue());

                    requestDistance(start, dest, new OnDistanceReceived() {
                        @Override
                        public void onReceive(float distance, Object... tags) {
                            item.setDistance(distance);
                            // Row holders are recycled. The result is shown only if the holder
                            // still displays this position; otherwise it stays on the item and
                            // appears the next time that row is bound.
                            if (position == containerHolder.position) {
                                containerHolder.tvDistance.setText(TextUtils.formatDistance(distance));
                            }
                        }
                    });
                }

                // Same null/NaN scheme as distance. If the response fails or is not OK, the rate
                // stays NaN and is not requested again for this object.
                if (item.getRate() == null) {
                    item.setRate(Float.NaN);

                    requestRate(item.getOid().getOid(), new ApiHelper.OnResponseReceiver() {
                        @Override
                        public void onResponse(ResponseDto responseDto) {
                            if (responseDto != null && responseDto.getMeta().getStatus() == ResponseDto.Status.OK) {
                                // Maps the server value onto a percentage of 3. For example, 1.5
                                // becomes 1.5*100/3 = 50, and the rating bar then gets 50*0.01*3 =
                                // 1.5 back.
                                item.setRate(((Double) responseDto.getData()).floatValue() *100f/3f);

                                if (position == containerHolder.position) {
                                    containerHolder.tvRating.setText(((int) item.getRate().floatValue()) + "%");
                                    containerHolder.rbRatingBar.setRating(item.getRate() * 0.01f * 3f);
                                }
                            }
                        }
                    });
                }
            }
        });
        if (lvContainerList != null) {
            lvContainerList.setAdapter(organizationAdapter);
        }

        // Runs after the adapter is attached, because updateData fills that adapter.
        updateData();

        // The controller is created only once; this fragment registers as a listener on every
        // onCreateView and leaves in onDestroyView.
        if (LocationController.getInstance() == null)
            LocationController.createInstance(getActivity());
        LocationController.getInstance().addLocationChangeListener(this);
        // Asks for one fix, which arrives through onLocationChanged.
        LocationController.getInstance().requestSingleLocation();

        return rootView;
    }    

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so the controller stops calling a fragment
        // whose view is gone.
        LocationController.getInstance().removeLocationChangeListener(this);
    }

    private void updateData() {
        // A new list is built on each call, so onPrepareData returns the latest filter result.
        filteredOrganizationList = new ArrayList<Organization>();

        final int sortBy = AppSessionHolder.getInstance(getActivity()).getSortByCriterion();
        // An empty country filter turns off the country check. Otherwise the check is a substring
        // match on the lowercased array text: "kg" matches "[KG, RU]".
        String filterGoodCountry = AppSessionHolder.getInstance(getActivity()).getFilterGoodCountry().toLowerCase();
        // A category of 0 or less turns off the price check.
        int priceCatId = AppSessionHolder.getInstance(getActivity()).getFilterPriceCategoryId();

        if (organizationList != null) {
            for (Organization organization : organizationList) {
                // An organization is skipped if it fails any one of the three checks: country,
                // price category or distance radius.
                if ((
                            !filterGoodCountry.isEmpty()
                                    && !Arrays.toString(organization.getCountry()).toLowerCase().contains(filterGoodCountry)
                    ) || (
                            priceCatId > 0 && organization.getPrice_cat().intValue() != priceCatId
                    ) || !filterByDistance(organization)) {
                    continue;
                }

                filteredOrganizationList.add(organization);
            }
        }

        // 0 puts the highest rate first, 1 the nearest distance; items whose value is not known
        // yet (null, or NaN while requested) follow the known ones in their order.
        Collections.sort(filteredOrganizationList, new Comparator<Organization>() {
            @Override
            public int compare(Organization a, Organization b) {
                Float x = sortBy == 0 ? a.getRate() : a.getDistance();
                Float y = sortBy == 0 ? b.getRate() : b.getDistance();
                boolean xKnown = x != null && !x.isNaN();
                boolean yKnown = y != null && !y.isNaN();
                if (!xKnown || !yKnown)
                    return xKnown == yKnown ? 0 : (xKnown ? -1 : 1);
                // The operands are swapped for rate so that higher values come first. Rates 40 and
                // 80 order as 80, 40; distances 500 and 200 order as 200, 500.
                return sortBy == 0 ? Float.compare(y, x) : Float.compare(x, y);
            }
        });


        // Replaces the adapter's contents with the new filtered, sorted list.
        organizationAdapter.clear();
        organizationAdapter.addAll(filteredOrganizationList);
        organizationAdapter.notifyDataSetChanged();
    }

    public DisplayImageOptions prepareImageDisplayOptions() {
        // Shows a loading icon while an image loads and a transparent image when the URI is empty
        // or loading fails. Results are cached in memory and on disk.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.raw.loading_icon) // resource or drawable
                .showImageForEmptyUri(R.raw.transparent) // resource or drawable
                .showImageOnFail(R.raw.transparent) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Calls the directions service on a background thread and returns the sum of every leg's
     * distance across all routes. One route with legs of 1200 and 800 gives 2000.
     */
    private void requestDistance(final GoogleDirections.LatLng startPoint, final GoogleDirections.LatLng destPoint, final OnDistanceReceived onDistanceReceived, final Object ...tags) {
        AsyncTask<Void, Void, Float> task = new AsyncTask<Void, Void, Float>() {
            @Override
            protected Float doInBackground(Void... params) {
                GoogleDirections googleDirections = new GoogleDirections();

                GoogleDirections.DirectionsResponse directions = null;
                try {
                    directions = googleDirections.getDirections(
                            startPoint.getLat(),
                            startPoint.getLng(),
                            destPoint.getLat(),
                            destPoint.getLng());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Stays NaN if the call throws, returns null or has a non-OK status. The item then
                // keeps its in-flight mark, so it is not requested again.
                float distance = Float.NaN;

                if (directions != null) {
                    if (directions.getStatus() == GoogleDirections.Status.OK) {
                        distance = 0;
                        for (GoogleDirections.Routes routes : directions.getRoutes()) {
                            for (GoogleDirections.Leg leg : routes.getLegs()) {
                                distance += (float) leg.getDistance().getValue();
                            }
                        }
                    }
                }
                return distance;
            }

            @Override
            protected void onPostExecute(Float distance) {
                super.onPostExecute(distance);
                // onPostExecute runs on the UI thread, so the callback can set the row's text
                // directly.
                if (onDistanceReceived != null)
                    onDistanceReceived.onReceive(distance, tags);
            }
        };
        task.execute();
    }   

    private void requestRate(String orgId, ApiHelper.OnResponseReceiver responseReceiver) {
        // Sends the GET_STAR command with the organization id appended to the URL. The reply goes
        // to the given receiver.
        new ApiHelper(Api.Command.GET_STAR, new Params().putUrlPostfix(orgId), responseReceiver).execute();
    }    

    /**
     * Reset distances for all organizations so they are requested again.
     */
    private void resetDistances() {
        if (organizationList == null) {
            return;
        }
        for (Organization organization : organizationList) {
            organization.setDistance(null);
        }
    }    

    /**
     * Open full zoom collection of images
     */
    private void openImage(String[] images, int position) {
        // Turns each relative image name into a full URL by adding the image host in front. A null
        // array opens nothing.
        if (images != null) {
            String[] imageUrls = new String[images.length];
            for (int i = 0; i < imageUrls.length; i++) {
                imageUrls[i] = ApiHelper.IMAGES_HOST_URL + images[i];
            }

            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
            intent.putExtra("images_urls", imageUrls);
            intent.putExtra("image_index", position);
            startActivity(intent);
        }
    }

    /**
     * Open organization details activity
     */
    private void openContainer(Organization organization) {
        // The organization travels to the details screen as the "organization" extra.
        Intent contDetailsIntent = new Intent(getActivity().getApplicationContext(), OrganizationDetailsActivity.class);
        contDetailsIntent.putExtra("organization", organization);
        getActivity().startActivity(contDetailsIntent);
    }
    /**
     * With the distance criterion, keeps an organization whose known distance is within the
     * chosen radius; one whose distance is not known yet stays.
     */
    private boolean filterByDistance(Organization organization) {
        // The radius applies only when sorting by distance (criterion 1); with other criteria
        // every organization passes.
        if (AppSessionHolder.getInstance(getActivity()).getSortByCriterion() != 1)
            return true;

        Float distance = organization.getDistance();
        return distance == null || distance.isNaN()
                || distance <= AppSessionHolder.getInstance(getActivity()).getFilterDistanceRadius();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The filter screen's result reapplies the session filters to the list.
        if (requestCode == HeaderFragment.REQUEST_CODE_FILTER) {
            updateData();
        }
    }

    @Override
    public List<Organization> onPrepareData() {
        return filteredOrganizationList;
    }

    @Override
    public void onStartSearch() {
        // Empties the list so the search results can be added by onObjectsFinded.
        if (organizationAdapter != null) {
            organizationAdapter.clear();
            organizationAdapter.notifyDataSetChanged();
        }


    }

    @Override
    public void onObjectsFinded(List<Organization> dataList) {
        // Adds found objects after any already shown, without sorting them.
        if (organizationAdapter != null) {
            organizationAdapter.addAll(dataList);
            organizationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFinishSearch() {

    }

    @Override
    public void onLocationChanged(Location location) {
        // New distance requests in onGetView start from this location.
        this.location = location;

        if (AppSessionHolder.getInstance(getActivity()).getLastLocation() != null) {
            Location lastLoc = AppSessionHolder.getInstance(getActivity()).getLastLocation();
            double distance = GeneralUtils.calcLocationDistance(location.getLongitude(), location.getLatitude(), lastLoc.getLongitude(), lastLoc.getLatitude());

            // Suppose the stored point is A. A fix 1500 from A clears all distances and stores the
            // new fix. A fix 600 from A keeps the old distances and leaves A stored, so small
            // moves add up until one exceeds 1000.
            if (distance > 1000) {
                resetDistances();
                AppSessionHolder.getInstance(getActivity()).setLastLocation(location);
            }
        } else {
            // The location is stored on the first fix and on each reset only, so later fixes are
            // measured against the one the distances were requested from.
            AppSessionHolder.getInstance(getActivity()).setLastLocation(location);
        }

        // Rebinds the visible rows, so any distance that was cleared is requested again from the
        // new location. The list is not re-filtered or re-sorted here.
        organizationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnectEvent(boolean status) {

    }
}
