/*
 * Lets the user pick a price category, a sort criterion and a country of production, starting from
 * the values saved in AppSessionHolder. onCreate wires the three price buttons and two sort
 * buttons to onClick, restores the saved choices and fills the country spinner from the database
 * through getCountries and updateCountryList. Button clicks only change the fields and backgrounds
 * until f_bSetup writes them back to the session and finishes. Choosing sort by distance opens
 * DistanceFilterActivity at once, and so does restoring a saved criterion of 1 in onCreate.
 */
package com.ralnorex.BazarKG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.ralnorex.bazar.client.model.Country;
import com.ralnorex.bazar.client.sql.DBFactory;
import com.ralnorex.bazar.client.utils.AppSessionHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends Activity implements View.OnClickListener {
	/**
	 * currentPriceCategory holds 1 to 3 for low, mid and high price, or -1 for no price filter;
	 * currentSortBy is 0 for rate and 1 for distance.
	 */
	int currentPriceCategory, currentSortBy;
	ImageButton[] ibPriceCategory;
	Button[] bSortBy;
	Spinner spCountries;
    List<String> adapterDataList;
    ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);

		ibPriceCategory = new ImageButton[3];
		spCountries = findViewById(R.id.f_sp_Countries);
		ibPriceCategory[0] = findViewById(R.id.f_ibLowPrice);
		ibPriceCategory[1] = findViewById(R.id.f_ibMidPrice);
		ibPriceCategory[2] = findViewById(R.id.f_ibHiPrice);
		ibPriceCategory[0].setOnClickListener(this);
		ibPriceCategory[1].setOnClickListener(this);
		ibPriceCategory[2].setOnClickListener(this);

		bSortBy = new Button[2];
		bSortBy[0] = findViewById(R.id.f_bByRate);
		bSortBy[1] = findViewById(R.id.f_bByDistance);
		bSortBy[0].setOnClickListener(this);
		bSortBy[1].setOnClickListener(this);

		findViewById(R.id.f_bSetup).setOnClickListener(this);
		
		adapterDataList = new ArrayList<String>();
        // Placeholder item shown until updateCountryList clears the list and rebuilds it.
        adapterDataList.add("Загрузка...");
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, adapterDataList);
        spCountries.setAdapter(adapter);
        spCountries.setPrompt("Производство");

		setPriceCategoryFilter(AppSessionHolder.getInstance(this).getFilterPriceCategoryId());
		setSortBy(AppSessionHolder.getInstance(this).getSortByCriterion());
		
		updateCountryList(getCountries());
	}


	/**
	 * Reads every country from the DAO; on SQLException it logs and returns an empty list, so the
	 * spinner then offers only "Все страны".
	 */
	public List<Country> getCountries() {		
		List<Country> countries = null;		
		try {
			countries = DBFactory.getManager().getCountryDao().getAll();
		} catch (SQLException e) {
			e.printStackTrace();
			countries = new ArrayList<Country>();
		}		
		
		return countries;
	}

	/**
	 * Clicking the active category again clears it: with current 2 and id 2, id becomes -1 and no
	 * button stays gray. After the decrement, ids 1 to 3 map to array indexes 0 to 2, while -1
	 * becomes -2 and matches no index, so every button gets its default background. Index 1, the
	 * middle button, uses the rect drawables.
	 */
	void setPriceCategoryFilter(int id) {
		if (id != -1 && currentPriceCategory == id)
			id = -1;

		currentPriceCategory = id;
		id--; // для удобства подсчета индекса масива иконок

		for (int i = 0; i < 3; i++) {
			if (i == id)
				ibPriceCategory[i].setBackgroundResource(i == 1 ? R.drawable.default_button_rect_gray
						: R.drawable.default_button_gray);
			else
				ibPriceCategory[i].setBackgroundResource(i == 1 ? R.drawable.default_button_rect
						: R.drawable.default_button);
		}
	}

	/**
	 * Unlike the price filter there is no toggle, so one of the two sort buttons stays gray.
	 */
	void setSortBy(int id) {
		currentSortBy = id;

		for (int i = 0; i < 2; i++) {
			if (i == id)
				bSortBy[i].setBackgroundResource(R.drawable.default_button_gray);
			else
				bSortBy[i].setBackgroundResource(R.drawable.default_button);
		}
		
		if (currentSortBy == 1) {
			Intent intent = new Intent(FilterActivity.this, DistanceFilterActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * "Все страны" is always position 0, so country i appears at spinner position i + 1. The first
	 * country whose name contains the saved filter text is preselected; with countries [A, B] and
	 * a filter matching only B, selection is 1 and the spinner moves to position 2.
	 */
	void updateCountryList(List<Country> countries) {
        adapterDataList.clear();
		int selection = -1;
        adapterDataList.add("Все страны");
        
		// An empty saved filter skips matching, leaving the spinner at position 0.
		String filterGoodCountry = AppSessionHolder.getInstance(this).getFilterGoodCountry();
		for (int i = 0; i < countries.size(); i++) {
			adapterDataList.add(countries.get(i).getName());
			
			if (!filterGoodCountry.isEmpty() && selection == -1 && countries.get(i).getName().contains(filterGoodCountry))
				selection = i;
		}

		adapter.notifyDataSetChanged();
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		if (selection != -1)
			spCountries.setSelection(selection + 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.f_bByRate:
			setSortBy(0);
			break;
		case R.id.f_bByDistance:
			setSortBy(1);
			break;
		case R.id.f_ibLowPrice:
			setPriceCategoryFilter(1);
			break;
		case R.id.f_ibHiPrice:
			setPriceCategoryFilter(3);
			break;
		case R.id.f_ibMidPrice:
			setPriceCategoryFilter(2);
			break;
		// The country is stored only when the session holds a country list; "Все страны" is saved
		// as an empty string, which updateCountryList treats as no country filter.
		case R.id.f_bSetup:
			AppSessionHolder.getInstance(this).setSortByCriterion(currentSortBy);
			AppSessionHolder.getInstance(this).setFilterPriceCategoryId(currentPriceCategory);
			if (AppSessionHolder.getInstance(this).getCountries() != null) {
				if (((String)spCountries.getSelectedItem()).equals("Все страны"))
					AppSessionHolder.getInstance(this).setFilterGoodCountry("");
				else
					AppSessionHolder.getInstance(this).setFilterGoodCountry((String)spCountries.getSelectedItem());
			}
			
			finish();
			break;
		}
	}
}
