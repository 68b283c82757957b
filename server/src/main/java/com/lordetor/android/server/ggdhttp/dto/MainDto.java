package com.lordetor.android.server.ggdhttp.dto;

/**
 * One category row: id, title and content, as the main reply lists them.
 */
public class MainDto {
	private String id;
	private String title;
	private String content;
	
	public String getId() { return id; }
	public String getTitle() { return title; }
	public String getContent() { return content; }
}
