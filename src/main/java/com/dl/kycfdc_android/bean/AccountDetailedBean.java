package com.dl.kycfdc_android.bean;

/**
 * One account bill row; the amount is in fen, every value kept as a string.
 */
public class AccountDetailedBean {
	public String bill_time;
	public String bill_type;
	public String pay_type;
	public String bill_amount;
	public String getBill_time() {
		return bill_time;
	}
	public void setBill_time(String bill_time) {
		this.bill_time = bill_time;
	}
	public String getBill_type() {
		return bill_type;
	}
	public void setBill_type(String bill_type) {
		this.bill_type = bill_type;
	}
	public String getPay_type() {
		return pay_type;
	}
	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}
	public String getBill_amount() {
		return bill_amount;
	}
	public void setBill_amount(String bill_amount) {
		this.bill_amount = bill_amount;
	}
}
