/*
 * Parcelable that holds a class by its name, so the class crosses a Parcel as a single string.
 * setFromClass stores the name, CREATOR rebuilds an instance by reading the string back, and
 * getFromClass resolves the name with Class.forName, logging the failure and returning null when
 * the class cannot be found.
 */
package com.dranovan.appoi.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class BaseParcelable implements Parcelable {

	String fromClassName;
	
	public void setFromClass(Class<?> fromClass){
		this.fromClassName = fromClass.getName();
	}

	public Class<?> getFromClass() {
		Class<?> result = null;
		try {
			result = java.lang.Class.forName(this.fromClassName);
		} catch (ClassNotFoundException e) {
			Log.e("", "Class is not find!", e);
		}
		return result;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.fromClassName);
	}

	public static final Parcelable.Creator<BaseParcelable> CREATOR = new Creator<BaseParcelable>() {
		public BaseParcelable createFromParcel(Parcel source) {
			BaseParcelable parcelable = new BaseParcelable();
			parcelable.fromClassName = source.readString();
			return parcelable;
		}

		public BaseParcelable[] newArray(int size) {
			return new BaseParcelable[size];
		}
	};
}
