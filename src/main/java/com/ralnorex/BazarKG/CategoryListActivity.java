/*
 * Builds the start screen as a grid of category buttons read from the local database, which is
 * seeded with six fixed categories on first run. It also sets up the image loader, the offline map
 * file and the saved user session. onCreate runs these steps in a fixed order. A tap passes the
 * button's Integer tag to onClick, which picks the category and calls openCategory. openCategory
 * either reuses organizations already on the Category or loads them in the background from the
 * API, falling back to the database copy, and then hands them to OrganizationListActivity through
 * the AppSessionHolder singleton.
 */
package com.ralnorex.BazarKG;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devsmart.android.IOUtils;
import com.ralnorex.BazarKG.custom.LoadingDialog;
import com.ralnorex.bazar.client.api.Api;
import com.ralnorex.bazar.client.api.Params;
import com.ralnorex.bazar.client.api.ResponseDto;
import com.ralnorex.bazar.client.model.Category;
import com.ralnorex.bazar.client.model.CountryDto;
import com.ralnorex.bazar.client.model.User;
import com.ralnorex.bazar.client.sql.DBFactory;
import com.ralnorex.bazar.client.utils.ApiHelper;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.GeneralUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every category button it creates.
 */
public class CategoryListActivity extends FragmentActivity implements View.OnClickListener
{
    /**
     * Container that updateCategoryList clears and refills with rows of buttons.
     */
    private LinearLayout linearLayout;
    /**
     * Stays null if the database query in onCreate fails. onClick indexes into it with button
     * tags, so its order must match the order in which the buttons were built.
     */
    private List<Category> categoryList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        linearLayout = findViewById(R.id.ac_llButtons);

        // The session holder has to exist before the getInstance calls below and in the callbacks.
        AppSessionHolder.createInstance(this);
        // Must run before ImageLoader.getInstance() is used to display images.
        initImageLoader(this);
        // Clears any user data left in the session, so only the token check below can fill it
        // again.
        AppSessionHolder.getInstance(this).setUserData(null);

        try
        {
            // On SQLException the list stays null and only a message box is shown, so no buttons
            // are built.
            categoryList = loadCategoryList();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            GeneralUtils.showMessageBox(this, "", "Невозможно выполнить запрос");
        }

        if (categoryList != null)
        {
            initCategoryGui(categoryList);
        }

        try
        {
            // A failure to list assets or create the map file is only logged, and the screen still
            // opens without maps.
            initMapData();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reads the saved token from the private "pref" file. The default "" means no user has
        // signed in, which skips the request below.
        SharedPreferences preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        String userToken = preferences.getString("userToken", "");
        AppSessionHolder.getInstance(this).setUserToken(userToken);

        if (!userToken.isEmpty())
        {
            // The token is sent as the URL suffix of the user-info request. The callback stores
            // the returned User only when the response status is OK; otherwise the session keeps
            // null user data.
            new ApiHelper(Api.Command.GET_USER_INFO, new Params().putUrlPostfix(userToken), new ApiHelper.OnResponseReceiver()
            {
                @Override
                public void onResponse(ResponseDto responseDto)
                {
                    if (responseDto != null && responseDto.getMeta().getStatus() == ResponseDto.Status.OK)
                    {
                        AppSessionHolder.getInstance(CategoryListActivity.this).setUserData((User) responseDto.getData());
                    }
                }
            }).execute();
        }
    }

    /**
     * Copies the bundled Mapnik.zip asset into an osmdroid folder on external storage when it is
     * not there yet. If the target exists, nothing happens. If it is missing and the app has no
     * such asset, the user is told maps are unavailable. The copy starts only when the folder
     * exists or can be made and createNewFile creates a new empty file.
     */
    private void initMapData() throws IOException
    {
        String sdCard = Environment.getExternalStorageDirectory().getPath();
        final File directory = new File(sdCard + "/osmdroid");
        final File file = new File(directory.getPath() + "/Mapnik.zip");
        boolean isHasAssetMap = false;
        // list("") returns the names at the root of the assets folder, and the loop scans them for
        // an exact match.
        final String[] assetList = this.getAssets().list("");

        for (String s : assetList)
        {
            if (s.equals("Mapnik.zip"))
            {
                isHasAssetMap = true;
                break;
            }
        }

        if (!file.exists())
        {
            if (!isHasAssetMap)
            {
                GeneralUtils.showMessageBox(this, "", "Карты будут не доступны. Загрузите версию с картой");
            }
            else
            {
                // createNewFile returns false if the file already exists, so the copy never starts
                // over an existing file.
                if ((directory.isDirectory() || directory.mkdirs()) && file.createNewFile())
                {
                    new AsyncTask<Void, Integer, Boolean>()
                    {
                        private ProgressDialog progressDialog;

                        @Override
                        protected void onPreExecute()
                        {
                            super.onPreExecute();
                            // The dialog is non-cancelable and determinate, so the user waits
                            // until the copy ends.
                            progressDialog = new ProgressDialog(CategoryListActivity.this, AlertDialog.THEME_TRADITIONAL);
                            progressDialog.setTitle("Инициализация");
                            progressDialog.setMessage("Инициализация данных карты");
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(false);
                            progressDialog.show();
                        }

                        @Override
                        protected Boolean doInBackground(Void... params)
                        {
                            boolean res;
                            try
                            {
                                FileOutputStream fileOutputStream = new FileOutputStream(file);
                                InputStream asset = getAssets().open("Mapnik.zip");
                                // available() supplies the total used as the progress maximum.
                                // publishProgress passes (bytesWritten, fileLength), so
                                // onProgressUpdate reads the maximum from index 1 and the progress
                                // from index 0.
                                final int fileLength = asset.available();
                                IOUtils.pumpStream(asset, fileOutputStream, new IOUtils.DataProgressCallback()
                                {
                                    @Override
                                    public void onDataProgress(int bytesWritten)
                                    {
                                        publishProgress(bytesWritten, fileLength);
                                    }
                                });
                                res = true;
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                // The partial file must be deleted because initMapData only copies
                                // when the file is missing; a broken leftover file would block any
                                // retry on the next launch.
                                file.delete();
                                res = false;
                            }
                            return res;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean)
                        {
                            super.onPostExecute(aBoolean);
                            progressDialog.dismiss();
                            // false comes only from the catch branch in doInBackground.
                            if (!aBoolean)
                            {
                                GeneralUtils.showMessageBox(CategoryListActivity.this, "", "Невозможно скопировать файл карт");
                            }
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values)
                        {
                            super.onProgressUpdate(values);
                            progressDialog.setMax(values[1]);
                            progressDialog.setProgress(values[0]);
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * Static, so it can be called with any Context. Loader threads run below normal priority, disk
     * cache file names are MD5 hashes, and LIFO order loads the most recently queued images first.
     */
    public static void initImageLoader(Context context)
    {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * When the table has rows, they are read directly. When it is empty, the six built-in
     * categories are written first and then read back, so both branches return the DAO's list. Any
     * SQLException goes up to onCreate.
     */
    private List<Category> loadCategoryList() throws SQLException
    {
        List<Category> res;
        long count = DBFactory.getManager().getCategoryDao().countOf();
        if (count > 0)
        {
            res = DBFactory.getManager().getCategoryDao().getAllCategories();
        }
        else
        {
            res = buildCategoryList();
            DBFactory.getManager().getCategoryDao().putCategories(res);
            res = DBFactory.getManager().getCategoryDao().getAllCategories();
        }
        return res;
    }

    /**
     * Each id is the list size before its add, so the six categories get ids 0 to 5 in the order
     * shown.
     */
    private List<Category> buildCategoryList()
    {
        List<Category> categoryList = new ArrayList<>();
        categoryList.add(new Category(categoryList.size(), "Одежда, обувь, аксессуары", R.raw.human, "human/"));
        categoryList.add(new Category(categoryList.size(), "Авто зап.части", R.raw.spares, "tools/"));
        categoryList.add(new Category(categoryList.size(), "Всё для дома", R.raw.house, "home/"));
        categoryList.add(new Category(categoryList.size(), "Строй материалы", R.raw.building, "building/"));
        categoryList.add(new Category(categoryList.size(), "Техника и оборудование", R.raw.techs, "tech/"));
        categoryList.add(new Category(categoryList.size(), "Разное", R.raw.misc, "other/"));
        return categoryList;
    }

    private void initCategoryGui(List<Category> categoryList)
    {
        updateCategoryList(categoryList);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Lays out buttons two per row. A new horizontal row starts at each even index, so six
     * categories give three rows (indexes 0-1, 2-3, 4-5), and an odd count leaves one button in
     * the last row. Rows and buttons use weight 1, so they share space equally.
     */
    private void updateCategoryList(List<Category> cat)
    {
        linearLayout.removeAllViews();
        LinearLayout llRow = null;
        for (int i = 0; i < cat.size(); i++)
        {
            //задаем новую строку
            if (i % 2 == 0)
            {
                llRow = new LinearLayout(this);
                llRow.setOrientation(LinearLayout.HORIZONTAL);
                llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                linearLayout.addView(llRow);
            }

            // Inflated with the row as parent but not attached, so the row's layout params apply;
            // it is added explicitly below.
            LinearLayout button = (LinearLayout) getLayoutInflater().inflate(R.layout.ml_marketbutton, llRow, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            button.setLayoutParams(lp);
            TextView title = button.findViewById(R.id.mb_tvCaption);
            title.setText(cat.get(i).getName());
            ImageView image = button.findViewById(R.id.mb_ivImage);
            image.setImageResource(cat.get(i).getImageRes());
            // The tag is the list index that onClick reads back.
            button.setTag(i);
            // llRow is set at i = 0 because 0 is even, so it is never null here.
            llRow.addView(button);
            button.setOnClickListener(this);
        }
        linearLayout.invalidate();
    }

    /**
     * Replaces the stored organizations for this category by clearing the rows for its id and
     * writing the new list. Errors are only logged, so a failed save does not change the status in
     * openCategory.
     */
    private void saveCategory(Category category)
    {
        try
        {
            DBFactory.getManager().getOrganizationDAO().clearByCategoryId(category.getId());
            DBFactory.getManager().getOrganizationDAO().putOrganizations(category.getId(), category.getOrganizationList());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    private void openOrganizationList(Category category)
    {
        // The list travels through the session singleton, not through Intent extras.
        AppSessionHolder.getInstance(CategoryListActivity.this).setOrganizationList(category.getOrganizationList());
        Intent intent = new Intent(CategoryListActivity.this, OrganizationListActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches organizations only when the category has none yet; otherwise it opens the list at
     * once. A loading dialog covers the background task, whose status decides between an error
     * message and opening the list.
     */
    private void openCategory(final Category category)
    {
        if ((category.getOrganizations() == null) || (category.getOrganizations().size() == 0))
        {
            final Dialog dialog = LoadingDialog.makeDialog(CategoryListActivity.this);
            dialog.show();
            new AsyncTask<Void, Void, Integer>()
            {
                // FAIL means neither the API nor the database gave a list. SUCCESS means the API
                // list was stored. CACHED_DATA means the database copy is used.
                private static final int STATUS_FAIL = 0;
                private static final int STATUS_SUCCESS = 1;
                private static final int STATUS_CACHED_DATA = 2;

                @Override
                protected Integer doInBackground(Void... voids)
                {
                    Api api = new Api(ApiHelper.HOST);
                    int result = STATUS_FAIL;
                    try
                    {
                        // The category's API key is the URL suffix. A null response or a non-OK
                        // status leaves result at FAIL.
                        ResponseDto responseDto = api.doCommand(Api.Command.GET_ORGANIZATIONS, new Params().setUrlPostfix(category.getApiKey()));
                        if (responseDto != null)
                        {
                            if (responseDto.getMeta().getStatus() == ResponseDto.Status.OK)
                            {
                                category.setOrganizations((List) responseDto.getData());
                                saveCategory(category);
                                result = STATUS_SUCCESS;
                            }
                        }

                        // Countries are fetched after organizations and stored from the first
                        // CountryDto in the response. An IOException on the first request skips
                        // this one, and a failure here leaves result unchanged.
                        responseDto = api.doCommand(Api.Command.GET_COUNTRIES, new Params());
                        if (responseDto != null)
                        {
                            if (responseDto.getMeta().getStatus() == ResponseDto.Status.OK)
                            {
                                DBFactory.getManager().getCountryDao().putCountries(((List<CountryDto>) responseDto.getData()).get(0).getCountries());
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }

                    // Falls back to organizations saved by an earlier load. An empty stored list
                    // still counts as CACHED_DATA.
                    if (result == STATUS_FAIL)
                    {
                        try
                        {
                            category.setOrganizations(DBFactory.getManager().getOrganizationDAO().getOrganizations(category.getId()));
                            result = STATUS_CACHED_DATA;
                        }
                        catch (SQLException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Integer loadStatus)
                {
                    super.onPostExecute(loadStatus);

                    // Shows an error when both sources failed or no list was set on the category.
                    if ((loadStatus == STATUS_FAIL) || (category.getOrganizations() == null))
                    {
                        dialog.dismiss();
                        GeneralUtils.showMessageBox(CategoryListActivity.this, "", "Невозможно загрузить данные");
                    }
                    else
                    {
                        openOrganizationList(category);
                        dialog.dismiss();

                        // The list still opens, and an empty cached result adds a toast asking for
                        // an internet connection.
                        if ((loadStatus == STATUS_CACHED_DATA) && (category.getOrganizations().size()==0))
                        {
                            Toast.makeText(CategoryListActivity.this, "Для получения данных по категории необходимо соединение с интернетом", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }.execute();
        }
        else
        {
            openOrganizationList(category);
        }
    }

    public void onClick(View v)
    {
        // Only views with an Integer tag, which updateCategoryList sets, are handled; the tag
        // indexes categoryList.
        if ((v.getTag() != null) && (v.getTag().getClass() == Integer.class))
        {
            int index = (Integer) v.getTag();
            openCategory(categoryList.get(index));
        }
    }
}
