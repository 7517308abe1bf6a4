/*
 * Holds one entry of the list CouponFragment downloads: onResponse copies each JSON key of the
 * same name into these six string fields through the setters, and the filled objects reach
 * CouponAdapter through listData.
 */
package com.dl.kycfdc_android.bean;

public class CouponBean {
	/**
	 * Values arrive exactly as the JSON text, and no field is parsed or checked here.
	 */
	public String raffle_url;
	public String expire_time;
	public String raffle_name;
	public String raffle_amount;
	public String raffle_type;
	public String state;
	public String getRaffle_url() {
		return raffle_url;
	}
	public void setRaffle_url(String raffle_url) {
		this.raffle_url = raffle_url;
	}
	public String getRaffle_name() {
		return raffle_name;
	}
	public void setRaffle_name(String raffle_name) {
		this.raffle_name = raffle_name;
	}
	public String getExpire_time() {
		return expire_time;
	}
	public void setExpire_time(String expire_time) {
		this.expire_time = expire_time;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getRaffle_type() {
		return raffle_type;
	}
	public void setRaffle_type(String raffle_type) {
		this.raffle_type = raffle_type;
	}
	public String getRaffle_amount() {
		return raffle_amount;
	}
	public void setRaffle_amount(String raffle_amount) {
		this.raffle_amount = raffle_amount;
	}
}
