/*
 * Binds Organization items into rows showing rating, distance, price category, name, address,
 * categories and a horizontal strip of thumbnails. getView reuses rows through a ContainerHolder
 * kept as the row's tag, and it builds a new ThumbImageAdapter on every bind. It also stores the
 * row position in the thumbnail list's tag. The shared onImageItemClickListener reads that tag to
 * find the organization's file names and passes them, with the tapped thumbnail index, to the
 * OnImageClickListener. An optional OnGetViewListener receives each bound row and its holder.
 */
package com.ralnorex.BazarKG.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.ralnorex.BazarKG.R;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Arrays;
import java.util.List;

public class OrganizationAdapter extends ArrayAdapter<Organization>
{
	/**
	 * Receives every file name of one organization and the index of the tapped thumbnail within
	 * that array.
	 */
	public interface OnImageClickListener
	{
		void onClick(String[] files, int position);
	}

	/**
	 * Called last when a non-null organization is bound, so any changes it makes to the holder's
	 * views override the standard values.
	 */
	public interface OnGetViewListener
	{
		public void onGetView(int position, Organization organization, ContainerHolder holder);
	}

	private int layoutResourceId;
	private Context context;
	/**
	 * This is the list passed to the superclass; getView and the image click listener both index
	 * into it directly.
	 */
	private List<Organization> data = null;

	private OnImageClickListener imageClickListener;
	private OnGetViewListener onGetViewListener;
	private DisplayImageOptions displayOptions;
	/**
	 * Prefix that ThumbImageAdapter prepends to each file name to build the image address.
	 */
	private String imagesHost;

	public OrganizationAdapter(Context context, int layoutResourceId, List<Organization> data, OnImageClickListener imageClickListener, DisplayImageOptions displayOptions, String imagesHost, OnGetViewListener onGetViewListener)
	{
		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.imageClickListener = imageClickListener;
		this.displayOptions = displayOptions;
		this.imagesHost = imagesHost;
		this.onGetViewListener = onGetViewListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		final Activity activity = (Activity) context;

		final ContainerHolder holder;

		if (row == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ContainerHolder();

			holder.tvRating = row.findViewById(R.id.ci_tvRating);
			holder.rbRatingBar = row.findViewById(R.id.ci_rbRatingBar);
			holder.tvDistance = row.findViewById(R.id.ci_tvDistance);
			holder.ivPriceCategory = row.findViewById(R.id.ci_ivPricePolicy);
			holder.tvContainerNumber = row.findViewById(R.id.ci_tvContainer);
			holder.tvGoodCategories = row.findViewById(R.id.ci_tvGoodCategories);
			holder.tvGoodCountries = row.findViewById(R.id.ci_tvGoodCountry);
			holder.lvThumbList = row.findViewById(R.id.ci_lvThumbs);
			// Set only when the row is created. Because one listener serves every row, it finds
			// its organization from the list's tag, not from a captured position.
			holder.lvThumbList.setOnItemClickListener(onImageItemClickListener);

			row.setTag(holder);
		}
		else
		{
			holder = (ContainerHolder) row.getTag();
		}

		Organization organization = data.get(position);
		// For a null entry nothing is rebound, so a recycled row keeps the content of its previous
		// item.
		if (organization != null)
		{
			holder.organization = organization;

			if (organization.getRate() != null && !Float.isNaN(organization.getRate()))
			{
				// For example, a rate of 50 shows "50%" and 1.5 of 3 stars. intValue truncates, so
				// 99.9 shows "99%".
				holder.tvRating.setText(organization.getRate().intValue() + "%");
				// rate is a percentage, the bar has three stars
				holder.rbRatingBar.setRating(0.01f * organization.getRate() * 3);
			}
			else
			{
				holder.tvRating.setText("н/д");
				holder.rbRatingBar.setRating(0);
			}

			// A missing distance becomes NaN, and TextUtils.formatDistance decides what text to
			// show for it.
			float distance = (organization.getDistance() != null) ? organization.getDistance() : Float.NaN;
			holder.tvDistance.setText(TextUtils.formatDistance(distance));
			// Price categories 1 to 3 map to bitmap indexes 0 to 2; null or any other value shows
			// the empty bitmap. An exception from the lookup is printed, and the image keeps what
			// it showed before.
			try
			{
				if (organization.getPrice_cat() != null && organization.getPrice_cat() >= 1 && organization.getPrice_cat() <= 3)
					holder.ivPriceCategory.setImageBitmap(AppSessionHolder.getInstance(context).getBitmapPriceCategory(organization.getPrice_cat() - 1));
				else
					holder.ivPriceCategory.setImageBitmap(AppSessionHolder.getInstance(context).getBitmapEmpty());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			holder.position = position;
			holder.tvContainerNumber.setText(organization.getName());
			holder.tvGoodCategories.setText(organization.getAddress());
			// list the categories without the surrounding brackets
			holder.tvGoodCountries.setText(Arrays.toString(organization.getGooods_category()).substring(1).replace("]", ""));

			// An organization with no files still gets an empty adapter, so a recycled row does
			// not keep the previous organization's thumbnails.
			if (organization.getFile() != null)
			{
				holder.thumbImageAdapter = new ThumbImageAdapter(context, R.layout.image_thumb, organization.getFile(), displayOptions, imagesHost);
				holder.lvThumbList.setAdapter(holder.thumbImageAdapter);
			}
			else
			{
				holder.thumbImageAdapter = new ThumbImageAdapter(context, R.layout.image_thumb, new String[]
				{}, displayOptions, imagesHost);
				holder.lvThumbList.setAdapter(holder.thumbImageAdapter);
			}

			// the list's tag holds the row index for the image click listener
			holder.lvThumbList.setTag(position);
			holder.thumbImageAdapter.notifyDataSetChanged();
			if (onGetViewListener != null)
				onGetViewListener.onGetView(position, organization, holder);
		}

		return row;
	}

	/**
	 * Public so OnGetViewListener implementations can reach each view, the bound organization and
	 * its position.
	 */
	public static class ContainerHolder
	{
		public int position;
		public Organization organization;
		public ImageView ivPriceCategory;
		public TextView tvRating;
		public RatingBar rbRatingBar;
		public TextView tvDistance;
		public TextView tvContainerNumber;
		public TextView tvGoodCategories;
		public TextView tvGoodCountries;
		public HorizontalListView lvThumbList;
		public ThumbImageAdapter thumbImageAdapter;
	}

	/**
	 * position is the thumbnail index inside the strip; the organization index comes from the tag
	 * set in getView. The listener does nothing when no image listener was given or the tag is
	 * missing.
	 */
	private AdapterView.OnItemClickListener onImageItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (imageClickListener != null && parent.getTag() != null)
			{
				int itemIndex = (Integer) parent.getTag();
				imageClickListener.onClick(data.get(itemIndex).getFile(), position);
			}
		}
	};
}
