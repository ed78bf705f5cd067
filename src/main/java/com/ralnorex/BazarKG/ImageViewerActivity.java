/*
 * Full-screen image pager. onCreate takes the URL array and the start index from the launching
 * intent, builds one set of display options and gives an adapter to the ViewPager. The adapter
 * inflates a page for each position as it is needed and asks the shared ImageLoader to fill that
 * page's ImageView. It hides the page's spinner once loading ends, whether it succeeded or failed.
 * Each page is keyed by its own root view, so instantiateItem, isViewFromObject and destroyItem
 * must all agree on that object.
 */
package com.ralnorex.BazarKG;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows the images of the "images_urls" extra one per page, opened at the "image_index" extra;
 * the other images are a swipe away.
 */
public class ImageViewerActivity extends Activity
{
	/**
	 * Keys a caller puts into the launching intent: a String array of image URLs, and the int
	 * position to open at, which is 0 when the extra is missing.
	 */
	public static final String INPUT_EXTRA_IMAGES_URLS = "images_urls";
	public static final String INPUT_EXTRA_IMAGE_INDEX = "image_index";

	/**
	 * Set once in onCreate and read by the adapter for its page count and for the URL of each
	 * page.
	 */
	private String[] imageUrls;
	private DisplayImageOptions displayOptions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);

		imageUrls = getIntent().getStringArrayExtra(INPUT_EXTRA_IMAGES_URLS);
		// A missing array ends the activity before the pager is built, so the adapter never sees
		// null. An empty array passes this check and gives a pager with no pages.
		if (imageUrls == null)
		{
			Log.d("BAZAR_KG", "Parameter images_urls is invalid in start ImageViewerActivity");
			finish();
			return;
		}

		// Shared by every page. A transparent raw resource stands in for an empty URI or a failed
		// load, each view is cleared before its load starts, and images are cached in memory and
		// on disk so swiping back can reuse them.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.raw.transparent)
				.showImageOnFail(R.raw.transparent)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		// ViewPager clamps an index outside the list to its first or last page.
		pager.setCurrentItem(getIntent().getIntExtra(INPUT_EXTRA_IMAGE_INDEX, 0));
	}

	private class ImagePagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return imageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View page = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
			ImageView ivImage = page.findViewById(R.id.image);
			final ProgressBar pbLoading = page.findViewById(R.id.loading);

			// The listener closes over this page's own spinner, so a finished load hides only that
			// page's spinner. A failure also shows a short toast.
			ImageLoader.getInstance().displayImage(imageUrls[position], ivImage, displayOptions, new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					pbLoading.setVisibility(View.GONE);
					Toast.makeText(ImageViewerActivity.this, "Не удалось загрузить изображение", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					pbLoading.setVisibility(View.GONE);
				}
			});

			// The page was inflated with attachToRoot false, so it is added here. Returning the
			// same view makes it the key that isViewFromObject and destroyItem compare against.
			container.addView(page, 0);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}
}
