/*
 * Holds one campaign entry as plain strings. Every field is public and also has a getter and
 * setter, so code can use either form. The field names activity_url and activity_title match the
 * extra keys that WebActivity reads.
 */
package com.dl.kycfdc_android.bean;

/**
 * One activity (campaign) entry shown in the activity list.
 */
public class BickActivityBean {
	public String activity_url;
	public String activity_desc;
	public String activity_image;
	public String activity_title;
	/**
	 * The end time is kept as a string and is never parsed here. Any date handling is left to the
	 * code that reads it.
	 */
	public String activity_end_time;
	public String getActivity_url() {
		return activity_url;
	}
	public void setActivity_url(String activity_url) {
		this.activity_url = activity_url;
	}
	public String getActivity_desc() {
		return activity_desc;
	}
	public void setActivity_desc(String activity_desc) {
		this.activity_desc = activity_desc;
	}
	public String getActivity_image() {
		return activity_image;
	}
	public void setActivity_image(String activity_image) {
		this.activity_image = activity_image;
	}
	public String getActivity_title() {
		return activity_title;
	}
	public void setActivity_title(String activity_title) {
		this.activity_title = activity_title;
	}
	public String getActivity_end_time() {
		return activity_end_time;
	}
	public void setActivity_end_time(String activity_end_time) {
		this.activity_end_time = activity_end_time;
	}
}
