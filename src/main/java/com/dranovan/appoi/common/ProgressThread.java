/*
 * Thread that pauses 200 ms and then sends one empty message to the given handler; an interrupt
 * only cuts the pause short, and the message is still sent.
 */
package com.dranovan.appoi.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ProgressThread extends Thread {

	Handler mHandler;
	
	BaseActivity mActivity;
	
	public ProgressThread(BaseActivity activity,Handler mHandler){
		mActivity = activity;
		this.mHandler = mHandler;
	}
	public void run(){
		Message msg = mHandler.obtainMessage();
		try {
		    Thread.sleep(200);
		} catch (InterruptedException e) {
		    Log.e("ERROR", "Thread Interrupted");
		}
		mHandler.sendMessage(msg);
	}
}
