/*
 * Shows one organization passed in the launching intent. onCreate inflates a details block that
 * becomes the comment list's header, wires the click handlers and an offline map, then
 * updateOrganizationData fills the views, schedules a map marker, starts a background download of
 * comments and asks for the user's own rate. Marking and rating need a logged-in user, so they
 * store their work in afterLoginRunnable and go through checkForAuthorize, which runs it at once
 * or opens the login screen. onActivityResult then runs that work after a successful login, or
 * applies the rate and comment returned from the rate screen.
 */
package com.ralnorex.BazarKG;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.ralnorex.BazarKG.adapters.CommentAdapter;
import com.ralnorex.BazarKG.adapters.ThumbImageAdapter;
import com.ralnorex.bazar.client.api.Api;
import com.ralnorex.bazar.client.api.Params;
import com.ralnorex.bazar.client.api.ResponseDto;
import com.ralnorex.bazar.client.model.Comment;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.model.User;
import com.ralnorex.bazar.client.utils.ApiHelper;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.DataLoader;
import com.ralnorex.bazar.client.utils.GeneralUtils;
import com.ralnorex.bazar.client.utils.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayManager;

public class OrganizationDetailsActivity extends FragmentActivity implements View.OnClickListener {

	public static final String INPUT_EXTRA_ORGANIZATION = "organization";

    /**
     * Request code for the login screen; onActivityResult checks it first and treats every other
     * request code, such as the 1 used for the rate screen, as a rate result.
     */
    private static final int REQUEST_LOGIN = 123;

    private String containerNumber = "";
	
	
	private TextView tvContainer;
	private TextView tvDistrict;
	private TextView tvContacts;
	private TextView tvRating;
	private RatingBar rbRating;
	private TextView tvDistance;
	private ImageView ivPriceCategory;
	private ImageView ivMark;
	private ImageView ivFindMe;
	
	private TextView tvGoodCategories;
	private TextView tvWorkTime;
	private TextView tvAveragePrice;
	private TextView tvGoodCountries;
	private HorizontalListView lvThumbs;
	private ListView lvCommentList;
	private LinearLayout llRate;
	/**
	 * Three rate stars, which setRate fills from the left.
	 */
	private ImageView[] ivRateStars;
	/**
	 * Set by the first call to updateOrganizationData and read later by the click handlers and the
	 * result handling.
	 */
	private Organization organization = null;
	
    private TextView tvDescription;
	
	private String containerText;
	
	private MapView mvMap;
	
	private HeaderFragment headerFragment;
	
	private DisplayImageOptions displayOptions;

    private CommentAdapter commentAdapter = null;
    private ThumbImageAdapter thumbImageAdapter;

    private Map<Long, byte[]> imagesDataMap = null;

    /**
     * Decoded once in onCreate and reused for every filled star.
     */
    private Bitmap starFull;
    /**
     * The user's own rate as last passed to setRate; the rate screen receives it as its starting
     * value.
     */
    private int myRate;
    /**
     * Starts at -1 and becomes 1 after a mark is made here; at 1 the mark button shows a message
     * instead of opening the mark screen, and the marked icon is used.
     */
    private int meMarked;
    private boolean canComment;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container_details);
        // With no organization there is nothing to show, so the activity closes before any view is
        // looked up.
        Organization organizationData = (Organization) getIntent().getSerializableExtra(INPUT_EXTRA_ORGANIZATION);
        if (organizationData == null){
            Log.d("BAZAR_KG", "Parameter organization is invalid in start OrganizationDetailsActivity");
            finish();
            return;
        }
        starFull = BitmapFactory.decodeResource(getResources(),R.drawable.star_large_full);
		myRate = 0;
        meMarked = -1;
        canComment = false;

		 // The details block is inflated on its own and later becomes the list header, so its
		 // views are found on llConDet, while the rate row, the comment list, the stars and the
		 // map come from the activity layout.
		 LinearLayout llConDet = (LinearLayout)getLayoutInflater().inflate(R.layout.container_datails_view, null);

		 tvContainer = llConDet.findViewById(R.id.cd_tvContainer);
		 tvDistrict = llConDet.findViewById(R.id.cd_tvDistrict);
		 tvContacts = llConDet.findViewById(R.id.cd_tvContacts);
		 tvRating = llConDet.findViewById(R.id.cd_tvRating);
		 rbRating = llConDet.findViewById(R.id.cd_rbRatingBarNoneActive);
         // The rating bar only displays the rating, so touches are consumed
         rbRating.setOnTouchListener(new View.OnTouchListener() {
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 return true;
             }
         });
		 tvDistance = llConDet.findViewById(R.id.cd_tvDistance);
		 ivPriceCategory = llConDet.findViewById(R.id.cd_ivPricePolicy);
		 ivMark = llConDet.findViewById(R.id.cd_ivMark);
		 ivFindMe = llConDet.findViewById(R.id.cd_ivFindMe);
		
		 tvGoodCategories = llConDet.findViewById(R.id.cd_tvGoodCategories);
		 tvWorkTime = llConDet.findViewById(R.id.cd_tvWorkTime);
		 tvAveragePrice = llConDet.findViewById(R.id.cd_tvAvaragePrice);
		 tvGoodCountries = llConDet.findViewById(R.id.cd_tvCountries);
		 
		 lvThumbs = llConDet.findViewById(R.id.cd_lvThumbs);


		 llRate = findViewById(R.id.cd_llRate);
		
		 lvCommentList = findViewById(R.id.cd_lvComments);

	     tvDescription = llConDet.findViewById(R.id.ci_tvDescription);
		
		 // Added before setAdapter, so the details scroll above the comments; the false flag keeps
		 // the header from being selectable.
		 lvCommentList.addHeaderView(llConDet,null, false);

		 
		 // Starts empty; comments arrive from startDownloadComments and from the rate screen
		 // result.
		 commentAdapter = new CommentAdapter(this, R.layout.comment_item, new ArrayList<>());
			
		 lvCommentList.setAdapter(commentAdapter);
		
		 tvContainer.setOnClickListener(this);
		 tvContacts.setOnClickListener(this);
		 tvDistrict.setOnClickListener(this);
		 findViewById(R.id.cd_ivMark).setOnClickListener(this);
         ivFindMe.setOnClickListener(this);

		 // Each star and the whole rate row reach the same case in onClick.
		 ivRateStars = new ImageView[3];
		 ivRateStars[0] = findViewById(R.id.cd_ivR1);
		 ivRateStars[1] = findViewById(R.id.cd_ivR2);
		 ivRateStars[2] = findViewById(R.id.cd_ivR3);
		
		 for (int i=0; i<ivRateStars.length; i++) 
				ivRateStars[i].setOnClickListener(this);
		
		 mvMap = findViewById(R.id.cd_svMap);
		
		 llRate.setOnClickListener(this);
		
		 // The header fragment replaces whatever is in the fragment container.
		 headerFragment = new HeaderFragment(false);
		 FragmentManager sfm = getSupportFragmentManager();
		 FragmentTransaction ft = sfm.beginTransaction();
		 ft.replace(R.id.fl_FragmentContainer, headerFragment);
		 ft.commit();

		displayOptions = prepareImageDisplayOptions();

        // The map is configured first because updateOrganizationData schedules a marker on it.
        initMap();
        updateOrganizationData(organizationData);
    }
	
	/**
	 * Uses MAPNIK tiles with the data connection turned off, so tiles are not downloaded. Zoom is
	 * limited to 14..16 and scrolling to a fixed box given as north, east, south, west. The start
	 * centre is a GeoPoint built from integer microdegrees (42.876066, 74.591288), which lies
	 * inside that box.
	 */
	private void initMap() {
        mvMap.setTileSource(TileSourceFactory.MAPNIK);
        mvMap.setUseDataConnection(false);
		mvMap.setBuiltInZoomControls(false);
        mvMap.setMultiTouchControls(false);
        mvMap.setMinZoomLevel(14);
        mvMap.setMaxZoomLevel(16);
        mvMap.setScrollableAreaLimit(new BoundingBoxE6(
				43.054,
				74.891,
				42.760,
				74.295
				));
        IMapController mMapController = mvMap.getController();
        mMapController.setZoom(13);
        GeoPoint gPt	= new GeoPoint(42876066,74591288);

        mMapController.setCenter(gPt);

    }

	/**
	 * Pans with animation, then clears every overlay before adding one marker, so repeated calls
	 * leave a single marker.
	 */
	private void setMapPoint(double lat, double lng) {
		 GeoPoint gPt = new GeoPoint(lat,lng);
		 mvMap.getController().animateTo(gPt);
		 OverlayManager overlayManager = mvMap.getOverlayManager();
		 overlayManager.clear();
		 addMarker(lat, lng, "", "");
		}
	
	/**
	 * Wraps one OverlayItem in an icon overlay that uses the map_mark drawable and redraws the
	 * map; title and description may be empty, and no tap listener is passed.
	 */
	private void addMarker(double lat, double lng, String title, String desc) {
		List<OverlayItem> overlayItemList = new ArrayList<>();
		overlayItemList.add(new OverlayItem("dest", title, desc, new GeoPoint(lat,lng)));
		BitmapDrawable markerDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.map_mark);
		markerDrawable.setTargetDensity(140);
		ItemizedIconOverlay<OverlayItem> marker = new ItemizedIconOverlay<>(overlayItemList,markerDrawable, null, mvMap.getResourceProxy());
		mvMap.getOverlayManager().add(marker);
		mvMap.invalidate();
	}
	
	

	/**
	 * Thumbnails show a loading image while fetching and a transparent one for an empty URI or a
	 * failure; results are cached in memory and on disk, and EXIF orientation is applied.
	 */
	public DisplayImageOptions prepareImageDisplayOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.raw.loading_icon)
				.showImageForEmptyUri(R.raw.transparent)
				.showImageOnFail(R.raw.transparent)
				.cacheInMemory(true) 
				.cacheOnDisk(true) 
				.considerExifParams(true)
				.build();
	}

	/**
	 * Empties all stars, then fills stars 0..min(rate,3)-1, but stores the rate unclamped. That
	 * stored value is what the rate screen receives.
	 */
	void setRate(int rate) {
		for (ImageView star : ivRateStars)
			star.setImageResource(R.drawable.star_large_empty);
		// For example, rate 5 fills all three stars, while 0 or a negative rate leaves all of them
		// empty.
		for (int i=0; i<rate && i<3; i++)
			ivRateStars[i].setImageBitmap(starFull);
		myRate = rate;		
	}
	
	void dial(String number) {
        // Keeps only the first comma-separated number, drops spaces and turns +996 into 0, e.g.
        // "+996 555 12 34, 777" becomes "05551234".
        String num = number.split(",")[0].trim().replace(" ","").replace("+996","0");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Будет набран номер "+num+", продолжить?")
			   .setTitle("Вызов");
	
		// Only on "yes" does ACTION_DIAL open the dialer with the number filled in; the user still
		// places the call.
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   String uri="tel:"+num;
	        	   Intent intent=new Intent(Intent.ACTION_DIAL);
	        	   intent.setData(Uri.parse(uri));
	        	   startActivity(intent);
	           }
	       });
	
		builder.setNegativeButton("Нет", null);
		builder.show();	
	}

    /**
     * Work to do once the user is logged in; each protected click replaces it before calling
     * checkForAuthorize.
     */
    private Runnable afterLoginRunnable = null;
    /**
     * An empty stored token means no login: the login screen is started and the work waits for its
     * result in onActivityResult; otherwise it runs at once.
     */
    private void checkForAuthorize(){
        if (AppSessionHolder.getInstance(this).getUserToken().isEmpty()){
            Intent intent = new Intent(this, AuthorizationActivity.class);
            startActivityForResult(intent,REQUEST_LOGIN);
        } else
            afterLoginRunnable.run();
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cd_ivFindMe:
				// Hands coordinates, name and address to the full map screen.
				Intent intent = new Intent(this, MapActivity.class);
				intent.putExtra("lat", organization.getLat());
				intent.putExtra("lng", organization.getLng());
				intent.putExtra("title", organization.getName());
				intent.putExtra("decr", organization.getAddress());
				startActivity(intent);
				break;
			case R.id.cd_tvContacts:
				dial(tvContacts.getText().toString());
				break;
			case R.id.cd_ivMark:
                // A mark already made on this screen is refused; otherwise, after login, the mark
                // screen opens and the button switches to the marked icon.
                if (meMarked == 1) {
                    GeneralUtils.showMessageBox(this, "Отметка", "Отметка доступна раз в сутки");
                } else {
                    afterLoginRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), MarkedNotifyActivity.class);
                            // Both the containerNumber and organization extras carry the
                            // organization name.
                            intent.putExtra("containerNumber", organization.getName());
                            intent.putExtra("organization", organization.getName());
                            intent.putExtra("discont", organization.getDiscont().intValue());
                            startActivity(intent);
                            meMarked = 1;
                            ivMark.setImageBitmap(AppSessionHolder.getInstance(OrganizationDetailsActivity.this).getBitmapMarks()[1]);
                        }
                    };
                    checkForAuthorize();
                }
                break;
			// The row and any star share one action; the rate screen answers with request code 1,
			// which is handled in the last branch of onActivityResult.
			case R.id.cd_llRate:
			case R.id.cd_ivR1:
			case R.id.cd_ivR2:
			case R.id.cd_ivR3:
				afterLoginRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(OrganizationDetailsActivity.this, RateCommentActivity.class);
                        intent.putExtra("organization", organization.getOid().getOid());
                        intent.putExtra("containerData", organization.getName());
                        intent.putExtra("rate", myRate);
                        startActivityForResult(intent, 1);
                    }
                };
                checkForAuthorize();
	        	break;
			default:
				break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful login the pending work runs; if login is cancelled, that work is not
        // run.
        if (requestCode==REQUEST_LOGIN){
            if (resultCode==RESULT_OK){
                afterLoginRunnable.run();
                canComment = true;
            }
        } else if (data == null || resultCode != RESULT_OK){
        } else {
        	canComment = false;
            int rate = data.getIntExtra("rate",0);
            String commentText = data.getStringExtra("commentText");
            setRate(rate);
            // Converts the star rate to the percentage scale that getRate uses, e.g. 2 stars gives
            // 66.67.
            organization.setRate((float) (100*rate)/3);
            // The new comment, built from the logged-in user's data and the current time, is
            // inserted at the top of the list.
            if (commentText != null){
                addComment(
                        new Comment(
                                commentText,
                                AppSessionHolder.getInstance(this).getUserData().getId().getOid(),
                                organization.getOid().getOid(),
                                new Date(),
                                AppSessionHolder.getInstance(this).getUserData()),
                        0
                );
            }
        }
    }

    private void updateOrganizationData(Organization organization){
    	// Only the first organization is kept in the field; the rest of the method reads the
    	// parameter.
    	if (this.organization==null)
    		this.organization = organization;
        String goodCats;
        String goodCountries;
        int fromH, fromM, toH, toM;

        tvContainer.setText(organization.getName());
        tvDistrict.setText(organization.getAddress());
        SpannableString content = new SpannableString(organization.getContacts());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tvContacts.setText(content);
        // The rate is a percentage: 75.9 truncates to 75, shown as "75%" and as 2.25 of the bar's
        // three stars.
        int rating = (int) organization.getRate().floatValue();
        tvRating.setText(rating + "%");
        rbRating.setRating(0.01f*rating*3);
        float dist;
        // A missing distance becomes NaN and is left to formatDistance.
        if (organization.getDistance() != null)
            dist = organization.getDistance();
        else
            dist = Float.NaN;
        tvDistance.setText(TextUtils.formatDistance(dist));
        if (organization.getPrice_cat() != null) {
            // Price categories start at 1 in the data but the cached bitmaps are indexed from 0;
            // with no category, the empty bitmap is shown.
            ivPriceCategory.setImageBitmap(AppSessionHolder.getInstance(this).getBitmapPriceCategory(organization.getPrice_cat() - 1));
        }else
            ivPriceCategory.setImageBitmap(AppSessionHolder.getInstance(this).getBitmapEmpty());

        canComment = false;

        if (meMarked==1) {
            ivMark.setImageBitmap(AppSessionHolder.getInstance(this).getBitmapMarks()[1]);
        }else
            ivMark.setImageBitmap(AppSessionHolder.getInstance(this).getBitmapMarks()[0]);

        // Arrays.toString gives "[a, b]"; dropping the first character and every "]" leaves "a,
        // b".
        goodCats = Arrays.toString(organization.getGooods()).substring(1).replace("]", "");
        goodCountries = Arrays.toString(organization.getCountry()).substring(1).replace("]", "");

        tvGoodCategories.setText(goodCats);
        fromH = 0;
        fromM = 0;
        toH = 0;
        toM = 0;
        tvWorkTime.setText(String.format("с %02d:%02d до %02d:%02d", fromH, fromM, toH, toM));
        tvAveragePrice.setText(organization.getAprice() + " сом");
        tvGoodCountries.setText(goodCountries);
        tvDescription.setText(organization.getDescription());

        // Thumbnails load from the thumbnail host; a tap opens the full-size images from the image
        // host at the tapped index.
        thumbImageAdapter = new ThumbImageAdapter(this, R.layout.image_thumb,organization.getFile(),displayOptions,ApiHelper.THUMBS_HOST_URL);
        lvThumbs.setAdapter(thumbImageAdapter);
        lvThumbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openImage(organization.getFile(), position);
            }
        });

		// The marker is placed 1.5 s later on this thread's Handler, and only when both
		// coordinates exist.
		if (organization.getLat() != null && organization.getLng() != null) {
	        Handler myHandler = new Handler();  
    		myHandler.postDelayed(new Runnable() {
	     	   public void run() {
	     			setMapPoint(organization.getLat(),organization.getLng());
	     	   }
	    	}, 1500);
		}

        startDownloadComments();

        // The user's own rate is requested with the stored token; an OK reply with a non-null
        // value fills the stars.
        DataLoader.loadMyRate(AppSessionHolder.getInstance(this).getUserToken(), organization.getOid().getOid(), new ApiHelper.OnResponseReceiver() {
            @Override
            public void onResponse(ResponseDto response) {
                if (response!=null && response.getMeta().getStatus()== ResponseDto.Status.OK) {
                    Integer rate = (Integer)response.getData();
                    if (rate != null)
                        setRate(rate);
                }
            }
        });
    }

    /**
     * Fetches the organization's comments off the main thread, then makes a second request per
     * comment for its author; a comment whose author request fails is dropped. The collected list
     * is appended on the main thread only when the comment request itself succeeded; an
     * IOException or a non-OK reply leaves the list unchanged.
     */
    private void startDownloadComments(){
        new AsyncTask<Void, Integer, Boolean>(){

            List<Comment> commentList;

            @Override
            protected Boolean doInBackground(Void... param) {
                try {
                    commentList = new ArrayList<Comment>();
                    Api api = new Api();
                    Params params = new Params();
                    params.putUrlPostfix(organization.getOid().getOid());
                    ResponseDto<List<Comment>> response = api.doCommand(Api.Command.GET_COMMENTS, params);
                    if (response != null && response.getMeta().getStatus()== ResponseDto.Status.OK){
                        for (Comment comment:response.getData()){
                            Params params2 = new Params().putUrlPostfix(comment.getUserId());
                            ResponseDto<User> userResponse = api.doCommand(Api.Command.GET_USER_INFO, params2);
                            if (userResponse != null && userResponse.getMeta().getStatus()== ResponseDto.Status.OK){
                                comment.setUser(userResponse.getData());
                                commentList.add(comment);
                            }
                        }
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success){
                    addComments(commentList);
                }
            }
        }.execute();
    }

    /**
     * Prefixes each stored file name with the image host and opens the viewer at the given index;
     * a null array opens nothing.
     */
    private void openImage(String[] images, int position){
        if (images != null){
            String[] urls = new String[images.length];
            for (int i=0;i<images.length;i++)
                urls[i] = ApiHelper.IMAGES_HOST_URL+images[i];
            Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtra("images_urls", urls);
            intent.putExtra("image_index", position);
            startActivity(intent);
        }
    }
    /**
     * Appends at the end, while addComment inserts at a given index, such as 0 for a newly written
     * comment.
     */
    void addComments(List<Comment> commentDataList) {
        commentAdapter.addAll(commentDataList);
        commentAdapter.notifyDataSetChanged();
    }

    void addComment(Comment commentData, int index) {
        commentAdapter.insert(commentData,index);
		commentAdapter.notifyDataSetChanged();
	}
}
