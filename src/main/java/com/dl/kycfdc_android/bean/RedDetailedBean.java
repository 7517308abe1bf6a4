/*
 * Holds one red-packet bill row as four strings with getters and setters. The fields are public as
 * well, and no value is parsed or checked here, so the amount stays as text.
 */
package com.dl.kycfdc_android.bean;

/**
 * One red-packet bill row; the amount is in fen.
 */
public class RedDetailedBean {
	public String orderId;
	public String billTime;
	/**
	 * Any arithmetic on this amount needs parsing and a conversion to yuan by the caller.
	 */
	public String billAmount;
	public String billType;
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getBillTime() {
		return billTime;
	}
	public void setBillTime(String billTime) {
		this.billTime = billTime;
	}
	public String getBillAmount() {
		return billAmount;
	}
	public void setBillAmount(String billAmount) {
		this.billAmount = billAmount;
	}
	public String getBillType() {
		return billType;
	}
	public void setBillType(String billType) {
		this.billType = billType;
	}
}
