/*
 * Comment record bound from JSON. The keys user_id, cont_id and date map to userId, containerId
 * and dateTime. After construction only user can be changed; the other fields come from the JSON
 * or from the full constructor.
 */
package com.ralnorex.bazar.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

public class Comment implements Serializable {

	private String text;

	@JsonProperty("user_id")
	private String userId;

	@JsonProperty("cont_id")
	private String containerId;

	@JsonProperty("date")
	private Date dateTime;

	/**
	 * Not part of the JSON: the author is looked up by userId and set by the caller.
	 */
	@JsonIgnore
	private User user;


	public Comment() {
	}

	/**
	 * Sets every field at once, including the author, which the JSON never supplies.
	 */
	public Comment(String text, String userId, String containerId, Date dateTime, User user) {
		this.text = text;
		this.userId = userId;
		this.containerId = containerId;
		this.dateTime = dateTime;
		this.user = user;
	}

	public String getText() {
		return text;
	}

	public String getUserId() {
		return userId;
	}

	public String getContainerId() {
		return containerId;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
