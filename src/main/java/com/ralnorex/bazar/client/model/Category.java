package com.ralnorex.bazar.client.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = Category.TABLE_NAME)
public class Category {

	public static final String TABLE_NAME="category";

	/**
	 * Not generated: the caller gives it, and organizations are stored under it as their
	 * categoryId.
	 */
	@DatabaseField(id=true)
	private Long id;

	@DatabaseField
	private String name;

	@DatabaseField
	private int imageRes;

	/**
	 * Path segment of the category's organization list in the API, e.g. "human/".
	 */
	@DatabaseField
	private String apiKey;

	/**
	 * Not stored with the category; filled from the API or the organization table.
	 */
	private List<Organization> organizations;


	public Category() {
	}

	public Category(long id, String name, int imageRes, String apiKey) {
		this.id = id;
		this.name = name;
		this.imageRes = imageRes;
		this.apiKey = apiKey;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getImageRes() {
		return imageRes;
	}

	public String getApiKey() {
		return apiKey;
	}

	public List<Organization> getOrganizations() {
		return organizations;
	}

	public void setOrganizations(List<Organization> organizations) {
		this.organizations = organizations;
	}

	public List<Organization> getOrganizationList() {
		return organizations;
	}

}
