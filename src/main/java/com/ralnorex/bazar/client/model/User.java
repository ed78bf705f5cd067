package com.ralnorex.bazar.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class User implements Serializable {

	@JsonProperty("_id")
	private Oid id;

	private String name;

	private String mail;

	/**
	 * File name under the server's uploads folder, or null when the user has no avatar.
	 */
	private String avatar;


	public Oid getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getAvatar() {
		return avatar;
	}

}
