/*
 * Holds one organization record that ORMLite stores as a row in the organization table and Jackson
 * maps to and from JSON. Scalar fields become ordinary columns. The array fields and oid are
 * stored as Java-serialized bytes, so their contents can't be matched in SQL. The JSON key "_id"
 * fills oid. distance and rate have no column, so they exist only on the in-memory object.
 */
package com.ralnorex.bazar.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The table name comes from TABLE_NAME, so queries can use the same constant instead of repeating
 * the string.
 */
@DatabaseTable(tableName = Organization.TABLE_NAME)
public class Organization implements Serializable {
	
	public static final String TABLE_NAME="organization"; 
	/**
	 * ORMLite names a column after its field by default, so this constant matches the categoryId
	 * column for use in query builders.
	 */
	public static final String FIELD_CATEGORY_ID="categoryId";

	/**
	 * The database assigns this value on insert, so a new object keeps 0 here until it is created.
	 */
	@DatabaseField(canBeNull=false, generatedId=true)
	private long id;
	
	@DatabaseField(canBeNull=false)
	private String name;
	 
	@DatabaseField(canBeNull=false)
	private long categoryId;
  
	@DatabaseField
	private String contacts;
	
	/**
	 * SERIALIZABLE stores the whole array as one serialized value, so a null array is allowed but
	 * single elements can't be queried.
	 */
	@DatabaseField(canBeNull=true, dataType=DataType.SERIALIZABLE)
	private String[] gooods;
 
	@DatabaseField
	private String address;
	
	/**
	 * lng and lat are boxed Double, so a missing coordinate stays null instead of becoming 0.0.
	 */
	@DatabaseField
	private Double lng;
	
	@DatabaseField
	private Double lat;
	
	@DatabaseField(canBeNull=true, dataType=DataType.SERIALIZABLE)
	private String[] country;
	
	@DatabaseField(canBeNull=true, dataType=DataType.SERIALIZABLE)
	private String[] gooods_category;
	
	@DatabaseField(canBeNull=true, dataType=DataType.SERIALIZABLE)
	private String[] file;
	
	@DatabaseField
	private String description;
	
	/**
	 * oid is required: an insert with a null oid fails the canBeNull=false check. Because it is
	 * stored as SERIALIZABLE, the Oid class must implement Serializable.
	 */
	@DatabaseField(canBeNull=false, dataType=DataType.SERIALIZABLE)
	@JsonProperty(value="_id")
	private Oid oid;
	
	@DatabaseField
	private String logo_url;
	
	@DatabaseField
	private Integer onoff;
	
	/**
	 * aprice and discont use BigDecimal, so decimal amounts keep their exact value.
	 */
	@DatabaseField
	private BigDecimal aprice;
	
	@DatabaseField
	private Integer price_cat;
	
	@DatabaseField
	private BigDecimal discont;
	
	/**
	 * distance has no DatabaseField, so a query never fills it; callers set it after loading.
	 */
	private Float distance;
	
	private Float rate;


	public BigDecimal getDiscont() {
		return discont;
	}

	public void setDiscont(BigDecimal discont) {
		this.discont = discont;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContacts() {
		return contacts;
	}

	public void setContacts(String contacts) {
		this.contacts = contacts;
	}

	public String[] getCountry() {
		return country;
	}

	public void setCountry(String[] country) {
		this.country = country;
	}

	public String[] getGooods() {
		return gooods;
	}

	public void setGooods(String[] gooods) {
		this.gooods = gooods;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String[] getFile() {
		return file;
	}

	public void setFile(String[] file) {
		this.file = file;
	}

	public Oid getOid() {
		return oid;
	}

	public void setOid(Oid oid) {
		this.oid = oid;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public void setLogo_url(String logo_url) {
		this.logo_url = logo_url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double longitude) {
		this.lng = longitude;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double latitude) {
		this.lat = latitude;
	}

	public Integer getPrice_cat() {
		return price_cat;
	}

	public void setPrice_cat(Integer price_cat) {
		this.price_cat = price_cat;
	}

	public String[] getGooods_category() {
		return gooods_category;
	}

	public void setGooods_category(String[] gooods_category) {
		this.gooods_category = gooods_category;
	}

	public BigDecimal getAprice() {
		return aprice;
	}

	public void setAprice(BigDecimal aprice) {
		this.aprice = aprice;
	}

	public Integer getOnoff() {
		return onoff;
	}

	public void setOnoff(Integer onoff) {
		this.onoff = onoff;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long category_id) {
		this.categoryId = category_id;
	}
	
	/**
	 * JsonIgnore on this getter makes Jackson skip the distance property.
	 */
	@JsonIgnore
	public Float getDistance() {
		return distance;
	}

	public void setDistance(Float distance) {
		this.distance = distance;
	}

	public Float getRate() {
		return rate;
	}

	public void setRate(Float rate) {
		this.rate = rate;
	}
	
}
