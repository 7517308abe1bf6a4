/*
 * Carries seven fields of one record as strings, with no conversion or checks. Each field is
 * public and is also read and written unchanged through its getter and setter, so both paths see
 * the same value.
 */
package com.dl.kycfdc_android.bean;

public class BikeRiding {
	/**
	 * Every field starts as null until it is set, and callers that need a number must parse the
	 * text themselves.
	 */
	public String bikeOrderId;
	public String useStatus;
	public String bikeDistance;
	public String bikeBatt;
	public String bikeQR;
	public String bikeUseTime;
	public String bikeUsePrice;
	
	public String getBikeQR() {
		return bikeQR;
	}
	public void setBikeQR(String bikeQR) {
		this.bikeQR = bikeQR;
	}
	public String getBikeUseTime() {
		return bikeUseTime;
	}
	public void setBikeUseTime(String bikeUseTime) {
		this.bikeUseTime = bikeUseTime;
	}
	public String getBikeUsePrice() {
		return bikeUsePrice;
	}
	public void setBikeUsePrice(String bikeUsePrice) {
		this.bikeUsePrice = bikeUsePrice;
	}
	public String getBikeBatt() {
		return bikeBatt;
	}
	public void setBikeBatt(String bikeBatt) {
		this.bikeBatt = bikeBatt;
	}
	public String getBikeDistance() {
		return bikeDistance;
	}
	public void setBikeDistance(String bikeDistance) {
		this.bikeDistance = bikeDistance;
	}
	public String getBikeOrderId() {
		return bikeOrderId;
	}
	public void setBikeOrderId(String bikeOrderId) {
		this.bikeOrderId = bikeOrderId;
	}
	public String getUseStatus() {
		return useStatus;
	}
	public void setUseStatus(String useStatus) {
		this.useStatus = useStatus;
	}
}
