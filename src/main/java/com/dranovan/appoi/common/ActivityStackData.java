/*
 * Serializable record for one entry of the navigation stack carried in intent extras: the activity
 * class to go back to, whether that activity was finished when it was left, and an optional
 * string. Entries made with the no-argument constructor start with isFromClose set to true.
 */
package com.dranovan.appoi.common;

import java.io.Serializable;

public class ActivityStackData implements Serializable {

	private static final long serialVersionUID = 5248167520520586552L;
	Class<?> fromClass;

	Boolean isFromClose = true;

	private String option = null;

	public ActivityStackData(){}
	
	public ActivityStackData(Class<?> fromClass, boolean isFromClose){
		this.fromClass = fromClass;
		this.isFromClose = isFromClose;
	}
	
	public Class<?> getFromClass() {
		return this.fromClass;
	}

	public void setFromClass(Class<?> fromClass) {
		this.fromClass = fromClass;
	}

	public Boolean getIsFromClose() {
		return this.isFromClose;
	}

	public void setIsFromClose(Boolean isFromClose) {
		this.isFromClose = isFromClose;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

}
