/*
 * ORMLite row of the country table with a database-generated id and a name. The name constructor
 * leaves the id unset, so the insert assigns it.
 */
package com.ralnorex.bazar.client.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Country.TABLE_NAME)
public class Country {

	public static final String TABLE_NAME="country";

	@DatabaseField(generatedId=true)
	private Integer id;

	@DatabaseField
	private String name;


	public Country() {
	}

	public Country(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
