/*
 * Holds one credit-score change as four strings with getters and setters. The fields are also
 * public, so callers may read or write them directly, and nothing here parses or checks a value.
 */
package com.dl.kycfdc_android.bean;

/**
 * One credit-score change; changeType "1" is a gain.
 */
public class CreditHistoryBean {
	public String changeType;
	/**
	 * Kept as text, so a caller that needs a number has to parse it itself.
	 */
	public String changeValue;
	public String createTime;
	public String type;
	public String getChangeType() {
		return changeType;
	}
	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}
	public String getChangeValue() {
		return changeValue;
	}
	public void setChangeValue(String changeValue) {
		this.changeValue = changeValue;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
