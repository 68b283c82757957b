package com.lordetor.android.server.ggdhttp.dto;

/**
 * One place row. lat and lon are kept as text and written out unchanged.
 */
public class DataDto {
	private String name;
	private String lat;
	private String lon;
	private String phone;
	private String content;
	
	public String getName() { return name; }
	public String getLat() { return lat; }
	public String getLon() { return lon; }
	public String getPhone() { return phone; }
	public String getContent() { return content; }
}
