/*
 * Runs the settings screen: a ViewFlipper with a main page, a Google page and a Twitter page. A
 * privacy switch sends its new state to the server in the background and reverts if the send
 * fails. The Twitter and Google rows start OAuth logins. The rows' status texts are set by
 * upTextHandler: message 0 updates Twitter and message 1 updates Google. The row click listeners
 * and status texts are set in toSettingMainView, not in initView. The activity also registers
 * itself with a MainActivity parent.
 */
package com.dranovan.appoi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.oauth.DialogError;
import com.dranovan.appoi.oauth.GoogleOAuth;
import com.dranovan.appoi.oauth.OAuth;
import com.dranovan.appoi.oauth.OAuthError;
import com.dranovan.appoi.oauth.TwitterOAuth;
import com.dranovan.appoi.tool.FBTool;
import com.dranovan.appoi.tool.JSONUtils;
import com.dranovan.appoi.view.ButtonTool;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

	/**
	 * Page positions in vfSettings; they must match the order of its children in the layout.
	 */
	public static final int VIEW_FIXED_INDEX_SETTINGS_MAIN = 0;
	public static final int VIEW_FIXED_INDEX_SETTINGS_GOOGLE = 1;
	public static final int VIEW_FIXED_INDEX_SETTINGS_TWITTER = 2;
	
	
	ViewFlipper vfSettings;
	View settingsMain;
	View settingsGoogle;
	View settingsTwitter;
	
	/**
	 * Activity reference used from the anonymous listeners and the AsyncTask below.
	 */
	BaseActivity self = this;
	
	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.settings);

		vfSettings = (ViewFlipper) findViewById(R.id.vfSetting);
		settingsMain = vfSettings.findViewById(R.id.settingsMain);
		settingsGoogle = vfSettings.findViewById(R.id.settingsGoogle);
		settingsTwitter = vfSettings.findViewById(R.id.settingsTwitter);
		
		ToggleButton btn_privacy = (ToggleButton)settingsMain.findViewById(R.id.btn_privacy);
		// Each change sends the new state together with the Facebook uid, in the background and
		// inside the wait dialog. A failure is logged and the switch goes back to its old state.
		btn_privacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Keeps this listener so it can be attached again after a failed send reverts the
				// switch.
				final CompoundButton.OnCheckedChangeListener listener = this;
				final HashMap<String,Object> params = new HashMap<String,Object>();
				// The uid is read on the UI thread before the task starts, and the task sends it
				// with the new state.
				params.put("uid", FBTool.getInstance().getUid());
				// The wait dialog is closed in onPostExecute whether the send succeeds or fails.
				self.showWaitDialog();
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... args) {
						try {
							new Model(self).sendFriendsSeeMyAppoi(isChecked,params);
							return true;
						} catch (ClientProtocolException e) {
							Log.e("sendFriendsSeeMyAppoi", "error", e);
						} catch (IOException e) {
							Log.e("sendFriendsSeeMyAppoi", "error", e);
						} catch (JSONUtils.JSONRequestException e) {
							Log.e("sendFriendsSeeMyAppoi", "error", e);
						}
						return false;
					}

					@Override
					protected void onPostExecute(Boolean sent) {
						self.closeWaitDialog();
						if (!sent) {
							// The listener is detached while the switch is reverted, so the revert
							// does not start a second send. For example, switching on with a
							// failed send sets the switch back to off without a request.
							buttonView.setOnCheckedChangeListener(null);
							buttonView.setChecked(!isChecked);
							buttonView.setOnCheckedChangeListener(listener);
						}
					}
				}.execute();
			}
		});
		
		// Lets the hosting MainActivity reach this screen through its settingsActivity field.
		if(this.getParent() != null && this.getParent() instanceof MainActivity){
			MainActivity main = (MainActivity)this.getParent();
			main.settingsActivity = this;
		}
	}

    /**
     * Created while the activity is being built, so it uses the main thread's looper, and status
     * text set from login callbacks runs on the UI thread. Any message value other than 0 or 1 is
     * ignored.
     */
    final Handler upTextHandler = new Handler() {
        public void handleMessage(Message msg) {
        	if(msg.what == 0){
        		TextView textTwitter = (TextView) settingsMain.findViewById(R.id.layoutTwitter).findViewById(R.id.textTwitter); 
        		// Twitter counts as authorized when an access token is present.
        		if (TwitterOAuth.getInstance().getOAuthAccessToken() != null) {
    				textTwitter.setText(self.getString(R.string.setting_msg_authoried));
    			} else {
    				textTwitter.setText(self.getString(R.string.setting_msg_not_authoried));
    			}
        	} else if(msg.what == 1){
        		TextView textGoogle = (TextView) settingsMain.findViewById(R.id.layoutGoogle).findViewById(R.id.textGoogle);
        		// Google's status comes from isLoginOK.
        		if (GoogleOAuth.getInstance().isLoginOK()) {
        			textGoogle.setText(self.getString(R.string.setting_msg_authoried));
    			} else {
    				textGoogle.setText(self.getString(R.string.setting_msg_not_authoried));
    			}
        	}
        }
    };		
		
		/**
		 * Shows the current status of both services, attaches the row click listeners, and then
		 * shows the main page.
		 */
		public void toSettingMainView() {
			View layoutTwitter = settingsMain.findViewById(R.id.layoutTwitter);
			TextView textTwitter = (TextView) layoutTwitter.findViewById(R.id.textTwitter);
	
			View layoutGoogle = settingsMain.findViewById(R.id.layoutGoogle);
			TextView textGoogle = (TextView) layoutGoogle.findViewById(R.id.textGoogle);
	
			setTwitterText();
			setGoogleText();
	
			layoutTwitter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toTwitterView();
				}
			});
	
			// The Google row starts the OAuth login directly; toGoogleView is not reached from
			// this row.
			layoutGoogle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loginGoogle();
				}
			});

			vfSettings.setDisplayedChild(VIEW_FIXED_INDEX_SETTINGS_MAIN);
		}


	public void loginGoogle() {

		GoogleOAuth oa = GoogleOAuth.getInstance();
		
		// Only onComplete changes state; an error, a dialog error or a cancel is just logged and
		// the status text stays as it was.
		oa.authorize(this, new OAuth.DialogListener() {

			@Override
			public void onOAuthError(OAuthError e) {
				Log.d("oAuthDialogListener", "onOAuthError");
			}
			
			@Override
			public void onError(DialogError e) {
				Log.d("oAuthDialogListener", "onError");
			}
			
			@Override
			public void onComplete(Bundle values) {
				Log.d("oAuthDialogListener", "onComplete");
				// After a Google login both Config calendar refresh flags are set, and then the
				// status text is updated.
				Config.isRefreshCal_daily=true;
				Config.isRefreshCal_monthly=true;

				setGoogleText();
			}
			
			@Override
			public void onCancel() {
				Log.d("oAuthDialogListener", "onCancel");
			}
		});
	}
		
	
	/**
	 * Fills the Google name/password page from Config. The back button returns to the main page
	 * through detailViewReturn, and the page is shown last.
	 */
	public void toGoogleView() {
			View layoutGoogleNamePassword = settingsGoogle.findViewById(R.id.layoutGoogleNamePassword);
			
			EditText txtUserName = (EditText) layoutGoogleNamePassword.findViewById(R.id.txtUserName);
			EditText txtPassword = (EditText) layoutGoogleNamePassword.findViewById(R.id.txtPassword);
			
			txtUserName.setHint("Username or Mailaddress");
			txtPassword.setHint("Password");
			
			txtUserName.setText(Config.getGoogleUserName());
			txtPassword.setText(Config.getGooglePassword());
			
			Button btnBack = (Button) settingsGoogle.findViewById(R.id.btn_goback);
			btnBack.setBackgroundResource(R.drawable.button_back_2x);
			ButtonTool.setPressedDarkByOnTouchListener(btnBack);
	
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passing null works here because this class's detailViewReturn never reads
					// its argument.
					detailViewReturn(null);		
				}
			});

			
			Button btnLogin = (Button) settingsGoogle.findViewById(R.id.btn_login);
			btnLogin.setBackgroundResource(R.drawable.button_done_2x);
			btnLogin.setText("Login");
			ButtonTool.setPressedDarkByOnTouchListener(btnLogin);

			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
				}
			});
			
			vfSettings.setDisplayedChild(VIEW_FIXED_INDEX_SETTINGS_GOOGLE);
	}
	
	public void toTwitterView() {
		
		// Only a completed login updates the Twitter status text; errors and cancel do nothing.
		TwitterOAuth.getInstance().login(
			this,
			new OAuth.DialogListener() {
				public void onOAuthError(OAuthError e) {
				}
				public void onError(DialogError e) {
				}
				public void onComplete(Bundle values) {
					setTwitterText();
				}
				public void onCancel() {			
				}
			}
		);
	
	}
	
	@Override
	public void changeToDetailView(ListViewTool fromTool, JSONObject selectedData, DetailViewParams detailViewParams) {

	}

	@Override
	public void detailViewReturn(DetailViewParams detailViewParams) {
		// Every return shows the main page again and checks the Twitter status once more.
		vfSettings.setDisplayedChild(VIEW_FIXED_INDEX_SETTINGS_MAIN);
		setTwitterText();
	}
	
	/**
	 * The text is posted through the handler rather than set directly, so it changes on the UI
	 * thread after the current work returns.
	 */
	private void setTwitterText(){
		upTextHandler.sendEmptyMessage(0);
	}

	private void setGoogleText(){
		upTextHandler.sendEmptyMessage(1);
	}
	
}
