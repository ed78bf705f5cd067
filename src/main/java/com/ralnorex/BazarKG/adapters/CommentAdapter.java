/*
 * Turns a list of Comment objects into list rows. Each row shows the author's name followed by the
 * formatted time, with the comment text below. Rows are inflated from layoutResourceId and their
 * views are cached in a CommentHolder kept as the row's tag.
 */
package com.ralnorex.BazarKG.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnorex.BazarKG.R;
import com.ralnorex.bazar.client.model.Comment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment>
{
	/**
	 * One formatter is shared by every adapter instance: two-digit day, full month name,
	 * four-digit year and 24-hour time with seconds. The month name follows the default locale.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");

	public CommentAdapter(Context context, int layoutResourceId, List<Comment> data)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
	}

	private int layoutResourceId;
	private Context context;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// The context has to be an Activity, because its layout inflater is used; any other
		// Context throws ClassCastException here.
		final Activity activity = (Activity) context;

		final CommentHolder holder;

		// A recycled row already carries its holder in the tag, so findViewById runs only for
		// newly inflated rows.
		if (row == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new CommentHolder();

			holder.ivMorda = row.findViewById(R.id.com_ivMorda);
			holder.tvUserName = row.findViewById(R.id.com_tvUserName);
			holder.tvCommentText = row.findViewById(R.id.com_tvMessage);

			row.setTag(holder);
		}
		else
		{
			holder = (CommentHolder) row.getTag();
		}

		Comment comment = getItem(position);

		// Name and time share one text view, separated by a space. getUser() and getDateTime()
		// must be non-null here.
		holder.tvUserName.setText(String.format("%s %s", comment.getUser().getName(), dateFormat.format(comment.getDateTime())));
		holder.tvCommentText.setText(comment.getText());

		return row;
	}

	static class CommentHolder
	{
		ImageView ivMorda;
		TextView tvUserName;
		TextView tvCommentText;
	}
}
