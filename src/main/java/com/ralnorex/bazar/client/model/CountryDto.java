/*
 * Holds the country names of one answer; they are read through its getter.
 */
package com.ralnorex.bazar.client.model;

import java.util.List;

public class CountryDto {

	private List<String> countries;


	public List<String> getCountries() {
		return countries;
	}

}
