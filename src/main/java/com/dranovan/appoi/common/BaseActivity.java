/*
 * Abstract base activity that builds a spinner progress dialog and a shared alert builder in
 * onCreate, then hands off to the subclass through initView. It offers helpers for wait dialogs,
 * for alerts, and for URLs made from the remote_url string resource. It also offers click
 * listeners that move between activities while keeping a stack of ActivityStackData in the
 * intent's "toList" extra. OnToActivity pushes an entry for the current class and starts the
 * target. OnReturnActivity pops an entry and either restarts that activity or finishes with the
 * intent as the result.
 */
package com.dranovan.appoi.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovan.appoi.MainActivity;
import com.dranovan.appoi.R;
import com.dranovan.appoi.dialog.InputText;
import com.dranovan.appoi.view.DialogTool;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseActivity extends Activity {

	AlertDialog.Builder alertBuilder;

	protected BaseIntentExtra baseIntentExtra;

	protected ProgressDialog pbarDialog;

	BaseActivity self = this;

	/**
	 * Only messages whose what is 1 do anything: they show the progress dialog with the loading
	 * text. Every other message code is ignored.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				pbarDialog.setMessage(self
						.getString(R.string.dlg_message_loading));
				pbarDialog.show();
			}

		}

	};

	public abstract void initView(Bundle savedInstanceState);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing bundle is replaced with an empty one, so initView never receives null.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}

		super.onCreate(savedInstanceState);

		baseIntentExtra = new BaseIntentExtra(getIntent());

		// A window feature must be requested before any content view is set, so this comes before
		// initView; it enables the title-bar spinner that showWaitForTitleBar toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		pbarDialog = new ProgressDialog(this);
		pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pbarDialog.setCancelable(false);
		alertBuilder = new DialogTool(this).createAlertBuilder();

		// Runs last, so subclasses can already use baseIntentExtra, pbarDialog and alertBuilder
		// inside initView.
		initView(savedInstanceState);
	}

	public void showWaitDialog(Handler handler) {
		showWaitDialog(getString(R.string.dlg_message_loading), handler);
	}

	/**
	 * If the dialog is already showing, nothing happens: the message is not replaced and no second
	 * ProgressThread is started.
	 */
	public void showWaitDialog(String message, Handler handler) {
		if (!isShowWaitDialog()) {
			pbarDialog.setMessage(message);
			pbarDialog.show();
			ProgressThread thread = new ProgressThread(this, handler);
			thread.start();
		}
	}

	public void showWaitDialog() {
		if (!isShowWaitDialog()) {
			pbarDialog.setMessage(getString(R.string.dlg_message_loading));
			pbarDialog.show();
		}
	}

	public void showWaitDialog(String message) {
		if (!isShowWaitDialog()) {
			pbarDialog.setMessage(message);
			pbarDialog.show();
		}
	}

	public boolean isShowWaitDialog() {
		return pbarDialog != null && pbarDialog.isShowing();
	}

	/**
	 * The one builder is reused, so each call overwrites the title and message left by the
	 * previous call before creating a new dialog.
	 */
	public void alert(String title, String message) {
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	public void closeWaitDialog() {
		if (pbarDialog != null) {
			pbarDialog.cancel();
		}
	}

	/**
	 * Unlike showWaitDialog, there is no visibility check here, so each call starts another
	 * ProgressThread.
	 */
	public void showWaitForTitleBar(Handler handler) {
		setProgressBarIndeterminateVisibility(true);
		ProgressThread thread = new ProgressThread(this, handler);
		thread.start();
	}

	public void closeWaitForTitleBar() {
		setProgressBarIndeterminateVisibility(false);
	}

	public BaseIntentExtra getBaseIntentExtra() {
		return baseIntentExtra;
	}

	/**
	 * @param toClass
	 *            跳转到的Activity
	 */
	public OnToActivity createToOnClickListener(Class<?> toClass) {
		// The pushed from class is the runtime subclass, so going back returns to this exact
		// activity.
		return new OnToActivity(this, this, this.getClass(), toClass);
	}

	/**
	 * @param fromClass
	 *            详细具体的from class
	 * @param toClass
	 *            跳转到哪里去
	 */
	public OnToActivity createToOnClickListener(Class<?> fromClass,
			Class<?> toClass) {
		return new OnToActivity(this, this, fromClass, toClass);
	}

	public OnToActivity setToOnClickListener(View view, Class<?> toClass) {
		OnToActivity onTo = createToOnClickListener(toClass);
		view.setOnClickListener(onTo);
		return onTo;
	}

	public OnReturnActivity createReturnOnClickListener() {
		// A null return class makes the listener pop the last stack entry instead of searching the
		// stack for a class.
		return createReturnOnClickListener(null);
	}

	public OnReturnActivity createReturnOnClickListener(Class<?> returnClass) {
		return new OnReturnActivity(this, this, returnClass);
	}

	public OnReturnActivity setReturnOnClickListener(View view,
			Class<?> returnClass) {
		OnReturnActivity onReturn = createReturnOnClickListener(returnClass);
		view.setOnClickListener(onReturn);
		return onReturn;
	}

	public void setReturnOnClickListener(View view) {
		setReturnOnClickListener(view, null);
	}

	/**
	 * 
	 * @param action
	 *            入口文件名
	 * @return 全路径
	 */
	public String getURL(String action) {
		// The result is the remote_url resource followed by the action, and a null action yields
		// just the base URL.
		String remoteUrl = getString(R.string.remote_url);
		action = (action == null) ? "" : action;
		return remoteUrl + action;
	}

	public String getURL(int actionResId) {
		String remoteUrl = getString(R.string.remote_url);
		String action = getString(actionResId);
		action = (action == null) ? "" : action;
		return remoteUrl + action;
	}

	public static class DetailViewParams {
		public int modelType = -1;
		public String from;
		public boolean isRefreshList = false;
		public int posInList = -1;
		public JSONObject fullData = null;
	}

	/**
	 * Hook run with the current and outgoing extras after the stack is prepared but before
	 * navigation, so it can add more extras to returnParams.
	 */
	public interface OnToActivityExec {
		void onClick(OnToActivity to, BaseIntentExtra curParams,
				BaseIntentExtra returnParams);
	}

	public interface OnReturnActivityExec {
		void onClick(OnReturnActivity to, BaseIntentExtra curParams,
				BaseIntentExtra returnParams);
	}

	/**
	 * 从当前页面跳转到另一个页面时，
	 * 
	 * 
	 */
	public static class OnToActivity implements OnClickListener {

		/**
		 * TO_TYPE_CHILD pushes an entry for fromClass. Any other type, such as TO_TYPE_SIBLING,
		 * leaves the stack unchanged, so going back later skips over the current activity.
		 */
		public static int TO_TYPE_CHILD = 0;
		public static int TO_TYPE_SIBLING = 1;

		/**
		 * The target class is set in the constructor, and returnParams wraps this same intent, so
		 * extras put through returnParams travel to the target.
		 */
		Intent intent = new Intent();

		private boolean isClose = true;

		private String option = null;

		private int toType = TO_TYPE_CHILD;

		private BaseActivity curActivity;

		private Context fromContext;
		private Class<?> fromClass;
		private Class<?> toClass;
		private BaseIntentExtra curParams;
		BaseIntentExtra returnParams;

		private OnToActivityExec exec;

		public OnToActivity(BaseActivity curActivity, Context fromContext,
				Class<?> fromClass, Class<?> toClass) {
			this.curActivity = curActivity;
			this.fromContext = fromContext;
			this.fromClass = fromClass;
			this.toClass = toClass;
			this.curParams = new BaseIntentExtra(curActivity.getIntent());
			intent.setClass(this.fromContext, this.toClass);

			this.returnParams = new BaseIntentExtra(this.intent);

		}

		public OnToActivity(BaseActivity curActivity, Context fromContext,
				Class<?> fromClass, Class<?> toClass, OnToActivityExec exec) {
			this.curActivity = curActivity;
			this.fromContext = fromContext;
			this.fromClass = fromClass;
			this.toClass = toClass;
			this.exec = exec;
			this.curParams = new BaseIntentExtra(curActivity.getIntent());
			intent.setClass(this.fromContext, this.toClass);

			this.returnParams = new BaseIntentExtra(this.intent);

		}

		public int getToType() {
			return toType;
		}

		public void setToType(int toType) {
			this.toType = toType;
		}

		public OnToActivityExec getExec() {
			return exec;
		}

		public BaseIntentExtra getReturnParams() {
			return returnParams;
		}

		public void setExec(OnToActivityExec exec) {
			this.exec = exec;
		}

		public void setReturnParams(BaseIntentExtra returnParams) {
			this.returnParams = returnParams;
		}

		public boolean isClose() {
			return isClose;
		}

		public void setClose() {
			this.isClose = true;
		}

		/**
		 * The current activity stays open and the target is started for a result; the option is
		 * stored in the pushed entry.
		 */
		public void setNoClose(String option) {
			this.isClose = false;
			this.setOption(option);
		}

		public String getOption() {
			return option;
		}

		public void setOption(String option) {
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			ArrayList<ActivityStackData> curToList = curParams.getToList();

			ActivityStackData newData = new ActivityStackData();
			// Going to MainActivity clears the stack, then pushes an entry whose fromClass is
			// never set. For example, a stack [A, B] becomes a single entry with a null fromClass.
			if (this.toClass.equals(MainActivity.class)) {
				curToList = new ArrayList<ActivityStackData>();
			} else if (this.getToType() == OnToActivity.TO_TYPE_CHILD) {
				newData.setFromClass(this.fromClass);
			} else {
				newData = null;
			}

			if (newData != null) {
				newData.setOption(this.getOption());
				newData.setIsFromClose(this.isClose());
				curToList.add(newData);
			}

			returnParams.setToList(curToList);

			if (exec != null) {
				exec.onClick(this, curParams, returnParams);
			}

			// With close set, the current activity is finished after starting the target.
			// Otherwise it stays open and waits, using request code 0.
			if (this.isClose()) {
				curActivity.startActivity(intent);
				curActivity.finish();
			} else {
				curActivity.startActivityForResult(intent, 0);
			}
		}
	}

	public static class OnReturnActivity implements OnClickListener {

		Intent intent = new Intent();

		ActivityStackData toActivity = null;

		private BaseActivity curActivity;

		private Context packageContext;
		private Class<?> returnClass;
		BaseIntentExtra curParams, returnParams;

		private OnReturnActivityExec exec;

		public OnReturnActivity(BaseActivity curActivity, Context packageContext, Class<?> returnClass) {
			this.curActivity = curActivity;
			this.packageContext = packageContext;
			this.returnClass = returnClass;
			// init needs curParams and runs at construction time. The stack is therefore popped
			// and exec is invoked now, not on click, and an exec set later never runs.
			this.curParams = new BaseIntentExtra(curActivity.getIntent());
			init();
		}

		public OnReturnActivity(BaseActivity curActivity, Context packageContext,
				Class<?> returnClass, OnReturnActivityExec exec) {
			this.curActivity = curActivity;
			this.packageContext = packageContext;
			this.returnClass = returnClass;
			this.exec = exec;
			this.curParams = new BaseIntentExtra(curActivity.getIntent());
			init();
		}

		public OnReturnActivityExec getExec() {
			return exec;
		}

		public void setExec(OnReturnActivityExec exec) {
			this.exec = exec;
		}

		/**
		 * With no return class, the last entry is popped, and an empty stack makes remove(-1)
		 * throw. With a return class found at index i > 0, the stack is cut after that entry and
		 * the entry is popped. For example, with entries from X, Y, Z and returnClass Y,
		 * toActivity is Y's entry and [X] remains. If the class is found at index 0 or not at all,
		 * a new entry for returnClass is used and the stack becomes one entry with isFromClose
		 * true.
		 */
		@SuppressWarnings("unchecked")
		private void init() {

			ArrayList<ActivityStackData> curToList = this.curParams.getToList();
			if (this.returnClass != null) {
				// The stack holds entries, so the class is looked up by each entry's from class.
				int index = -1;
				for (int i = 0; i < curToList.size() && index < 0; i++) {
					if (this.returnClass.equals(curToList.get(i).getFromClass())) {
						index = i;
					}
				}
				if (index > 0) {

					ArrayList<ActivityStackData> newToList = new ArrayList<ActivityStackData>();
					// The entry of returnClass is kept, so it is the one popped below.
					for (ActivityStackData d : curToList) {
						newToList.add(d);
						if (this.returnClass.equals(d.getFromClass())) {
							break;
						}
					}
					curToList = newToList;
					this.toActivity = curToList.remove(curToList.size() - 1);

				} else {
					toActivity = new ActivityStackData();
					toActivity.setFromClass(this.returnClass);
					ArrayList<ActivityStackData> newToList = new ArrayList<ActivityStackData>();
					ActivityStackData _d = new ActivityStackData();
					_d.setIsFromClose(true);
					newToList.add(_d);
					curToList = newToList;
				}
			} else {
				this.toActivity = curToList.remove(curToList.size() - 1);
			}

			// The outgoing intent carries the popped entry under "returnStackData" and the
			// remaining stack under "toList".
			this.returnParams = new BaseIntentExtra(this.intent);
			this.returnParams.setReturnStackData(this.toActivity);
			this.returnParams.setToList(curToList);

			if (exec != null) {
				exec.onClick(this, curParams, returnParams);
			}

			// The destination is the popped entry's from class.
			intent.setClass(this.packageContext, this.toActivity.getFromClass());
		}

		public BaseIntentExtra getReturnParams() {
			return returnParams;
		}

		public void setReturnParams(BaseIntentExtra returnParams) {
			this.returnParams = returnParams;
		}

		/**
		 * The value is written into the intent that onClick either starts or returns as the
		 * result.
		 */
		public void setResult(String key, Serializable result) {
			this.returnParams.put(key, result);
		}

		@Override
		public void onClick(View v) {
			// If the previous activity was finished when it was left, it is started again.
			// Otherwise it is still waiting from startActivityForResult, so the extras go back as
			// a RESULT_CANCELED result and this activity finishes.
			if (this.toActivity.getIsFromClose()) {
				this.curActivity.startActivity(this.intent);
				this.curActivity.finish();
			} else {
				this.curActivity
						.setResult(Activity.RESULT_CANCELED, returnParams.getIntent());
				this.curActivity.finish();
			}
		}
	}

	public abstract void changeToDetailView(ListViewTool tool,
			JSONObject data, DetailViewParams params);

	public abstract void detailViewReturn(DetailViewParams params);
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Replaces the content view with the register layout. Tapping either the name field or the
	 * image opens an InputText dialog that writes into that field, and the button calls
	 * doRegister.
	 */
	public void initRegisterView() {
		this.setContentView(R.layout.register);
		Button btn = (Button) this.findViewById(R.id.reg_btn);
		btn.setText(R.string.login_register);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doRegister();
			}

		});

		final TextView uname = (TextView) this.findViewById(R.id.uname);
		ImageView img_content = (ImageView) this.findViewById(R.id.img_content);
		OnClickListener lstr = new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputText input = new InputText(BaseActivity.this, uname);
				input.getBuilder().setTitle(R.string.login_uname);
				input.show();
			}

		};
		uname.setOnClickListener(lstr);
		img_content.setOnClickListener(lstr);
	}

	/**
	 * Empty by default; subclasses override it to act on the register button.
	 */
	protected void doRegister() {

	}

}
