/*
 * Keeps the app's session state in one static instance, created on first use. That state covers
 * the signed-in user, token and avatar; decoded marker bitmaps; markets and container maps; the
 * current search filters and sort; and a list of activities to finish together. Creating the
 * instance also initializes DBFactory's database manager, so getInstance must run before
 * DBFactory.getManager is used. exit ties several pieces together: it clears the stored login,
 * disconnects, and returns to the authorization screen. Other state is read and written directly
 * through plain accessors.
 */
package com.ralnorex.bazar.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.ralnorex.BazarKG.AboutActivity;
import com.ralnorex.BazarKG.AuthorizationActivity;
import com.ralnorex.BazarKG.ExternalAuthorizationActivity;
import com.ralnorex.BazarKG.R;
import com.ralnorex.BazarKG.custom.LoadingDialog;
import com.ralnorex.bazar.client.model.DatabaseClasses.ContainerPosition;
import com.ralnorex.bazar.client.model.DatabaseClasses.Country;
import com.ralnorex.bazar.client.model.DatabaseClasses.GoodType;
import com.ralnorex.bazar.client.model.DatabaseClasses.Market;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.model.User;
import com.ralnorex.bazar.client.networking.NetworkController;
import com.ralnorex.bazar.client.sql.DBFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppSessionHolder {

    private Bitmap bitmapAvatar = null;
    private User userData = null;
    /**
     * Starts empty, and exit sets it back to empty while clearing userData.
     */
    private String userToken = "";

    private static AppSessionHolder instance = null;
    private Bitmap bitmapEmpty;
    /**
     * Indexed by price category: 0 low, 1 middle and 2 high, as decoded in the constructor.
     */
    private Bitmap bitmapPriceCategory[];
    /**
     * Index 0 holds the off mark, index 1 the on mark.
     */
    private Bitmap bitmapMarks[];
    private Market[] markets;
    private Market currentMarket;
    /**
     * This map and the two below stay null until their setters run; only containerImages is
     * created empty in the constructor.
     */
    private Map<Long, ContainerPosition> containerPositions = null;
    private Map<Long, Country> containerCountries = null;

    private Map<Integer, GoodType> containerGoodTypes = null;

    private LoadingDialog loadingDialog;
    private Map<Long, Bitmap> containerImages = null;
    /**
     * Stored as a byte, so the count can be at most 127.
     */
    private byte defaultContainerCount = 10;
    /**
     * The constructor sets these same defaults again: an empty country, -1 for the market and
     * price category, and 0 for the sort criterion.
     */
    private String filterGoodCountry = "";
    private int filterMarketId = -1;
    private int filterPriceCategoryId = -1;
    private float filterDistanceRadius = 1000f;
    private int sortByCriterion = 0;
    private String lastContainerQuery="";
    private Location lastLocation;

    private int startLayoutWidth = 0;
    /**
     * The constructor replaces this null with a fixed array of five countries.
     */
    private Country countries[] = null;
    private ExternalAuthorizationActivity externalAuthorizationActivity = null;
    private int lastLoadedMapIndex = -10000;

    /**
     * Filled through addActivityToClear and emptied only by clearActivities.
     */
    private List<Activity> activityList = new ArrayList<>();

    /**
     * Private, so instances come only from createInstance. It decodes every marker and placeholder
     * bitmap from the app resources once, and later callers reuse them.
     */
    private AppSessionHolder(Context context) {
        bitmapPriceCategory = new Bitmap[3];
        bitmapPriceCategory[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.m_low_price);
        bitmapPriceCategory[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.m_middle_price);
        bitmapPriceCategory[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.m_hight_price);

        bitmapMarks = new Bitmap[2];
        bitmapMarks[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.mark_off);
        bitmapMarks[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.mark_on);

        bitmapEmpty= BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_image);

        containerImages = new HashMap<>();
        lastContainerQuery="";
        countries=null;
        filterGoodCountry="";
        filterMarketId=-1;
        filterPriceCategoryId=-1;
        sortByCriterion=0;


        // All five entries share the id 0L, so only the name tells them apart.
        countries=new Country[5];
        countries[0]=new Country(0L,"Китай");
        countries[1]=new Country(0L,"Турция");
        countries[2]=new Country(0L,"Узбекистан");
        countries[3]=new Country(0L,"Франция");
        countries[4]=new Country(0L,"Италия");
    }

    /**
     * Creates the holder only when none exists. On later calls the context argument is ignored and
     * the first holder is returned.
     */
    public static AppSessionHolder getInstance(Context context) {

        if (instance == null) {
            instance = createInstance(context);
        }

        return instance;
    }

    /**
     * Always builds a new holder and replaces the static one, then initializes DBFactory's manager
     * with the same context. Calling it again therefore discards every cached bitmap, filter and
     * session value held by the previous instance.
     */
    public static AppSessionHolder createInstance(Context context) {
        instance = new AppSessionHolder(context);
        DBFactory.initManager(context);
        return instance;
    }




    public void setUserData(User userData) {
        this.userData = userData;
    }

    /**
     * Finishes each registered activity in list order, printing and skipping any that throw, then
     * nulls its slot. The list is emptied at the end, so no activity stays referenced.
     */
    public void clearActivities() {
        if (activityList != null) {

            for (int i = 0; i < activityList.size(); i++) {

                try {
                    activityList.get(i).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                activityList.set(i, null);
            }

            activityList.clear();
        }
    }

    public void addActivityToClear(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Starts the about screen from an intent built on the application context; the caller is left
     * open.
     */
    public void openInfo(Activity caller) {
        final Intent intent = new Intent(caller.getApplicationContext(), AboutActivity.class);
        caller.startActivity(intent);
    }

    /**
     * Logs the user out. It wipes the saved token and login flags and the in-memory user, then
     * disconnects the network controller. It then starts the authorization screen and finally
     * finishes the caller.
     */
    public void exit(Activity caller)
    {
        // Two preference files are touched: pref holds the token, while shared holds the entered
        // flag and the password.
        SharedPreferences sharedPreferences= caller.getSharedPreferences("shared", Context.MODE_PRIVATE);

        SharedPreferences sharedPref = caller.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("userToken", "");
        // commit writes synchronously, so the cleared token is saved before the authorization
        // screen starts.
        editor.commit();
        userToken = "";
        userData = null;

        editor = sharedPreferences.edit();
        editor.putBoolean("Entered", false);
        editor.putString("password","");
        editor.commit();

        // Raised before the disconnect and set back to false if disconnect throws, so it stays
        // true only after a disconnect that returned normally.
        AuthorizationActivity.userDisconnect = true;

        try {
            NetworkController.disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AuthorizationActivity.userDisconnect = false;
        }

        Intent intent = new Intent(caller.getApplicationContext(), AuthorizationActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing authorization screen
        // in the task so it comes back to the top; the caller is still finished explicitly below.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        caller.startActivity(intent);

        try {
            caller.finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public Bitmap getBitmapAvatar() {
        return bitmapAvatar;
    }

    public void setBitmapAvatar(Bitmap bitmapAvatar) {
        this.bitmapAvatar = bitmapAvatar;
    }

    public User getUserData() {
        return userData;
    }

    public Map<Long, ContainerPosition> getContainerPositions() {
        return containerPositions;
    }

    public void setContainerPositions(Map<Long, ContainerPosition> containerPositions) {
        this.containerPositions = containerPositions;
    }

    public Map<Long, Country> getContainerCountries() {
        return containerCountries;
    }

    public void setContainerCountries(Map<Long, Country> containerCountries) {
        this.containerCountries = containerCountries;
    }

    public Map<Integer, GoodType> getContainerGoodTypes() {
        return containerGoodTypes;
    }

    public void setContainerGoodTypes(Map<Integer, GoodType> containerGoodTypes) {
        this.containerGoodTypes = containerGoodTypes;
    }
    public Map<Long, Bitmap> getContainerImages() {
        return containerImages;
    }

    public void setContainerImages(Map<Long, Bitmap> containerImages) {
        this.containerImages = containerImages;
    }

    /**
     * With the array built in the constructor, n must be 0, 1 or 2, or
     * ArrayIndexOutOfBoundsException is thrown; an array passed to the setter changes that range.
     */
    public Bitmap getBitmapPriceCategory(int n) {
        return bitmapPriceCategory[n];
    }

    public void setBitmapPriceCategory(Bitmap[] bitmapPriceCategory) {
        this.bitmapPriceCategory = bitmapPriceCategory;
    }

    public Bitmap[] getBitmapMarks() {
        return bitmapMarks;
    }

    public void setBitmapMarks(Bitmap[] bitmapMarks) {
        this.bitmapMarks = bitmapMarks;
    }

    public Market[] getMarkets() {
        return markets;
    }

    public void setMarkets(Market[] markets) {
        this.markets = markets;
    }

    public byte getDefaultContainerCount() {
        return defaultContainerCount;
    }

    public void setDefaultContainerCount(byte defaultContainerCount) {
        this.defaultContainerCount = defaultContainerCount;
    }

    /**
     * Scans in array order and returns the first market whose id matches, or null when markets is
     * unset or nothing matches. For markets with ids 3, 7 and 9, getMarketById(7) returns the
     * second entry. Every entry must be non-null, since each one's id is read.
     */
    public Market getMarketById(int id) {

        if (markets != null) {

            for (int i = 0; i < markets.length; i ++) {

                if (markets[i].getId() == id)
                    return markets[i];
            }
        }

        return null;
    }

    public Bitmap getBitmapEmpty() {
        return bitmapEmpty;
    }

    public void setBitmapEmpty(Bitmap bitmapEmpty) {
        this.bitmapEmpty = bitmapEmpty;
    }

    public String getFilterGoodCountry() {
        return filterGoodCountry;
    }

    public void setFilterGoodCountry(String filterGoodCountry) {
        this.filterGoodCountry = filterGoodCountry;
    }

    public int getFilterMarketId() {
        return filterMarketId;
    }

    public void setFilterMarketId(int filterMarketId) {
        this.filterMarketId = filterMarketId;
    }

    public int getFilterPriceCategoryId() {
        return filterPriceCategoryId;
    }

    public void setFilterPriceCategoryId(int filterPriceCategoryId) {
        this.filterPriceCategoryId = filterPriceCategoryId;
    }

    public float getFilterDistanceRadius() {
        return filterDistanceRadius;
    }

    public void setFilterDistanceRadius(float filterDistanceRadius) {
        this.filterDistanceRadius = filterDistanceRadius;
    }

    public int getSortByCriterion() {
        return sortByCriterion;
    }

    public void setSortByCriterion(int sortByCriterion) {
        this.sortByCriterion = sortByCriterion;
    }

    public String getLastContainerQuery() {
        return lastContainerQuery;
    }

    public void setLastContainerQuery(String lastContainerQuery) {
        this.lastContainerQuery = lastContainerQuery;
    }

    public int getStartLayoutWidth() {
        return startLayoutWidth;
    }

    public void setStartLayoutWidth(int startLayoutWidth) {
        this.startLayoutWidth = startLayoutWidth;
    }

    public Country[] getCountries() {
        return countries;
    }

    public void setCountries(Country[] countries) {
        this.countries = countries;
    }

    public ExternalAuthorizationActivity getExternalAuthorizationActivity() {
        return externalAuthorizationActivity;
    }

    public void setExternalAuthorizationActivity(ExternalAuthorizationActivity externalAuthorizationActivity) {
        this.externalAuthorizationActivity = externalAuthorizationActivity;
    }

    public Market getCurrentMarket() {
        return currentMarket;
    }

    public void setCurrentMarket(Market currentMarket) {
        this.currentMarket = currentMarket;
    }

    public int getLastLoadedMapIndex() {
        return lastLoadedMapIndex;
    }

    public void setLastLoadedMapIndex(int lastLoadedMapIndex) {
        this.lastLoadedMapIndex = lastLoadedMapIndex;
    }

    /**
     * Null until setOrganizationList is called.
     */
    private List<Organization> organizationList;

    public List<Organization> getOrganizationList() {
        return organizationList;
    }

    public void setOrganizationList(List<Organization> organizationList) {
        this.organizationList = organizationList;
    }

    /**
     * Each call makes and shows a new dialog and overwrites the stored one, so closeProgressDialog
     * dismisses only the latest one. An earlier dialog has to be dismissed through the reference
     * this method returned.
     */
    public LoadingDialog showProgressDialog(Context context) {

        loadingDialog = LoadingDialog.makeDialog(context);
        loadingDialog.show();

        return loadingDialog;
    }

    public void closeProgressDialog() {

        // Does nothing before the first showProgressDialog; the reference is kept after dismissal,
        // so a repeat call dismisses the same dialog again.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Changes only the in-memory token; of the methods here, only exit also clears the copy saved
     * in preferences.
     */
    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }
}
