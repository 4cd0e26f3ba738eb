/*
 * Turns an integer into a Time value: 1 is AM, 2 is PM, 3 is _18, and anything else is ALL.
 */
package com.dranovan.appoi;

public enum Time {

	AM,	
	PM,
	_18,
	ALL;
	
	public static Time valueOf(int index){
		Time result;
		switch(index){
		case 1:
			result = AM;
			break;
		case 2:
			result = PM;
			break;
		case 3:
			result = _18;
			break;
		default:
			result = ALL;
			break;
		}
		return result;
	}
}
