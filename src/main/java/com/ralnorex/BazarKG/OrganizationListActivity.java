/*
 * Hosts the organization list. onCreate builds a list fragment from the organizations held in the
 * session and a header fragment that is given that list fragment, then places each in its own
 * container with separate transactions. The list fragment gets location updates only while the
 * activity is resumed, and every activity result is forwarded to it.
 */
package com.ralnorex.BazarKG;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.LocationController;

import java.util.List;

public class OrganizationListActivity extends FragmentActivity implements View.OnClickListener {

	private HeaderFragment headerFragment;
	private OrganizationListFragment organizationListFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.container_list);

		List<Organization> organizationList = AppSessionHolder.getInstance(this).getOrganizationList();

		 // The header fragment is built around this same list fragment instance.
		 organizationListFragment = new OrganizationListFragment(false, organizationList);
		 headerFragment = new HeaderFragment(organizationListFragment);
		 FragmentManager sfm = getSupportFragmentManager();
		 FragmentTransaction ft = sfm.beginTransaction();
		 ft.replace(R.id.fl_FragmentContainer, headerFragment);
		 ft.commit();

		 ft = sfm.beginTransaction();
		 ft.replace(R.id.flFrgContOrgList, organizationListFragment);
		 ft.commit();
		}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume, so the fragment gets no location changes while the screen is
		// paused.
		LocationController.getInstance().removeLocationChangeListener(organizationListFragment);
	}
	@Override
	protected void onResume(){
		 super.onResume();
		LocationController.getInstance().addLocationChangeListener(organizationListFragment);
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment receives the same request code, result code and data.
		organizationListFragment.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
}
