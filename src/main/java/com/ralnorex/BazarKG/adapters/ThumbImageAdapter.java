/*
 * Fills a horizontal strip with thumbnails for an array of file names. Each image is loaded
 * through the Universal Image Loader singleton from imagesHost followed by the file name, using
 * the given display options. Rows are reused, with the ImageView itself stored as the row's tag.
 */
package com.ralnorex.BazarKG.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralnorex.BazarKG.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ThumbImageAdapter extends ArrayAdapter<String>
{

	private int layoutResourceId;
	private Context context;
	private String[] data = null;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private String imagesHost;

	public ThumbImageAdapter(Context context, int layoutResourceId, String[] data, DisplayImageOptions displayOptions, String imagesHost)
	{
		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.displayOptions = displayOptions;
		this.imagesHost = imagesHost;

		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// The context must be an Activity, because its layout inflater is used to create rows.
		final Activity activity = (Activity) context;

		final ImageView holder;

		if (row == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			// The row's tag holds the ImageView directly rather than a holder object, because the
			// row has only this one view.
			holder = row.findViewById(R.id.it_ivItem);
			row.setTag(holder);
		}
		else
		{
			holder = (ImageView) row.getTag();
		}

		// The address is plain concatenation, so imagesHost must end with any separator it needs:
		// prefix "img/" and file "a.jpg" give "img/a.jpg".
		imageLoader.displayImage(imagesHost + data[position], holder, displayOptions);

		return row;
	}

}
