/*
 * Handler base class that first runs the subclass's _handleMessage and then closes the activity's
 * wait dialog and its title-bar wait indicator, unless the activity is finishing.
 */
package com.dranovan.appoi.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class ProgressHandler extends Handler {

	BaseActivity mActivity;
	
	public ProgressHandler (BaseActivity activity,Looper looper){
		super(looper);
		mActivity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		_handleMessage(msg);
		
		if(!mActivity.isFinishing()){
			mActivity.closeWaitDialog();
			mActivity.closeWaitForTitleBar();
		}
	}
	
	public abstract void _handleMessage(Message msg);
}
