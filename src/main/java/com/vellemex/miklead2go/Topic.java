package com.vellemex.miklead2go;

import java.util.ArrayList;
import java.util.List;

/**
 * One topic of a hotspot's form as ws_hotspot.asp sends it; the options belong to radio and
 * select topics.
 */
public class Topic {
	private String id;
	private String description;
	private String type;
	private String value;
	private List<String> options = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<String> getOptions() {
		return options;
	}
}
