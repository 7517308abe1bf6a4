/*
 * Holds five string fields of one record, each public and also read and written unchanged through
 * its getter and setter.
 */
package com.dl.kycfdc_android.bean;

public class TripBean {
	/**
	 * Nothing here converts or validates values; a field never set stays null, and callers parse
	 * any number themselves.
	 */
	public String order_id;
	public String bike_id;
	public String begin_time;
	public String use_time;
	public String real_pay;
	public String getOrder_id() {
		return order_id;
	}
	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}
	public String getBike_id() {
		return bike_id;
	}
	public void setBike_id(String bike_id) {
		this.bike_id = bike_id;
	}
	public String getBegin_time() {
		return begin_time;
	}
	public void setBegin_time(String begin_time) {
		this.begin_time = begin_time;
	}
	public String getUse_time() {
		return use_time;
	}
	public void setUse_time(String use_time) {
		this.use_time = use_time;
	}
	public String getReal_pay() {
		return real_pay;
	}
	public void setReal_pay(String real_pay) {
		this.real_pay = real_pay;
	}
}
