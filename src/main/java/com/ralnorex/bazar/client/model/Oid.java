/*
 * Holds the "$oid" member of a JSON id object, so {"$oid": ...} binds to a single string.
 */
package com.ralnorex.bazar.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Oid implements Serializable {

	@JsonProperty("$oid")
	private String oid;

	public Oid() {
	}

	public Oid(String oid) {
		this.oid = oid;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

}
