/*
 * Header bar fragment with logo, user and filter buttons plus a search field whose edits drive a
 * search over organizations supplied by an OnSearchHandler. Each text change asks the handler for
 * data, cancels a running SearchTask, and either starts a new one that reports matches in portions
 * or, for blank text, hands back the whole list at once. The boolean constructor can collapse the
 * search row. The filter button opens FilterActivity for a result only from
 * OrganizationListActivity.
 */
package com.ralnorex.BazarKG;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralnorex.BazarKG.custom.MyEditText;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.SearchTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeaderFragment extends Fragment {
	private int lastFilterMarketId = -100;
    /**
     * Request code used when FilterActivity is started for a result from OrganizationListActivity.
     */
    public static final int REQUEST_CODE_FILTER = 201;
	private SearchTask searchTask;
	private OnSearchHandler searchHandler;
	private boolean enableSearchBar = true;
	
	/**
	 * For a non-blank query the order is onPrepareData, onStartSearch, then onObjectsFinded once
	 * per processed portion, then onFinishSearch. A blank query gets onStartSearch and one
	 * onObjectsFinded with the full list, with no onFinishSearch.
	 */
	public interface OnSearchHandler<T> {
		public List<Organization> onPrepareData();
		public void onStartSearch();
		public void onObjectsFinded(List<T> objects);
		public void onFinishSearch();
	}
	
	/**
	 * Leaves searchHandler null, so the search field's text watcher does nothing.
	 */
	public HeaderFragment() {
		
	}
	
	public HeaderFragment(OnSearchHandler onSearchHandler) {
		this.searchHandler = onSearchHandler;
	}

	public HeaderFragment(boolean enableSearchBar) {
		this.enableSearchBar = enableSearchBar;
	}

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) li.inflate(R.layout.view_header, null);
		
		// INVISIBLE alone still reserves the row's space, so its height is also cut to 1 pixel to
		// collapse it.
		if (!enableSearchBar) {
			View vSearch = rootView.findViewById(R.id.vh_rlSearch);
			vSearch.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams lParam = vSearch.getLayoutParams();
			lParam.height = 1;
			vSearch.setLayoutParams(lParam);
		}

		final ImageView givSearch = rootView.findViewById(R.id.g_ivSearch);
		final EditText getSearch = rootView.findViewById(R.id.g_etSearch);
		final ImageView givHeader = rootView.findViewById(R.id.g_ivHeader);
		final ImageButton gbUser = rootView.findViewById(R.id.g_bGoUserPage);
		final ImageButton gbFilter = rootView.findViewById(R.id.g_bFilter);
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.g_ivHeader:
					// No relaunch from CategoryListActivity itself; elsewhere CLEAR_TOP pops the
					// activities above an existing CategoryListActivity, and the session's markets
					// and start layout width go along as extras.
					if (getActivity().getClass() != CategoryListActivity.class) {
						Intent intent = new Intent(getActivity().getApplicationContext(), CategoryListActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("marketList",  AppSessionHolder.getInstance(getActivity()).getMarkets());
						intent.putExtra("layoutWidth",  AppSessionHolder.getInstance(getActivity()).getStartLayoutWidth());
						getActivity().startActivity(intent);
					}
					break;
				case R.id.g_bFilter:
					Intent intent = new Intent(getActivity().getApplicationContext(), FilterActivity.class);
					if (getActivity().getClass() == OrganizationListActivity.class)
						getActivity().startActivityForResult(intent, REQUEST_CODE_FILTER);
					else
						getActivity().startActivity(intent);
					break;
				case R.id.g_bGoUserPage:
					// An empty user token leads to AuthorizationActivity, any other token to
					// UserScreenActivity.
					if (AppSessionHolder.getInstance(getActivity()).getUserToken().isEmpty()) {
						Intent intent2 = new Intent(getActivity().getApplicationContext(), AuthorizationActivity.class);
						getActivity().startActivity(intent2);
					} else {
						Intent intent2 = new Intent(getActivity().getApplicationContext(), UserScreenActivity.class);
						getActivity().startActivity(intent2);
					}
					break;
				}
			}
		};
		
		givHeader.setOnClickListener(listener);
		gbUser.setOnClickListener(listener);
		gbFilter.setOnClickListener(listener);
		givSearch.setOnClickListener(listener);
		
		getSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (searchHandler != null) {
					List<Organization> tempList = searchHandler.onPrepareData();
					
					// Null or empty data from the handler means no search is started and no
					// callbacks fire.
					if (tempList != null && !tempList.isEmpty()) {
						// Only a RUNNING task is cancelled, so portions from an older query stop
						// arriving before the new search begins.
						if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING)
							searchTask.cancel(true);
						
						// The query counts as non-blank only if its trimmed text is non-empty and
						// MyEditText also reports non-empty.
						if (!s.toString().trim().isEmpty() && !((MyEditText) getSearch).isEmpty()) {
							searchTask = new SearchTask<Organization, String>(tempList, new SearchTask.IFilter<Organization, String>() {
								@Override
								public boolean check(Organization object, String filterObject) {
									// Case-insensitive substring match over name, address,
									// description and the Arrays.toString text of both goods
									// arrays; the query " Tea " becomes "tea" and matches the name
									// "Green Tea".
									String text = filterObject.trim().toLowerCase();
	
									return 
											object.getName().toLowerCase().contains(text) ||
											object.getAddress().toLowerCase().contains(text) ||
											Arrays.toString(object.getGooods_category()).toLowerCase().contains(text) ||
											Arrays.toString(object.getGooods()).toLowerCase().contains(text) ||
											object.getDescription().toLowerCase().contains(text);
								}
							}, 100) {
								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									
									searchHandler.onStartSearch();
								};
								
								@Override
								public void onPortionProcessed(List<Organization> data) {
									// The handler is checked here because a portion can arrive
									// after the handler was set at construction; the other
									// callbacks call it directly.
									if (searchHandler != null) 
										searchHandler.onObjectsFinded(data);
								}
								
								@Override
								public void onSearchFinished() {
									searchHandler.onFinishSearch();
								}
							};

							// The raw text is passed; trimming and lowercasing happen per object
							// in check.
							searchTask.execute(s.toString());
						} else {
							// A blank query restores the full data set as a new ArrayList copy
							// rather than the list returned by onPrepareData.
							searchHandler.onStartSearch();
							searchHandler.onObjectsFinded(new ArrayList<Organization>(tempList));
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
			}
		});
		
		// The session's filter market id is copied into lastFilterMarketId each time the view is
		// created and differs from it.
		if (lastFilterMarketId != AppSessionHolder.getInstance(getActivity()).getFilterMarketId()) {
			lastFilterMarketId = AppSessionHolder.getInstance(getActivity()).getFilterMarketId();
		}

		return rootView;
	}

	private void updateHeader() {
	}
}
