/*
 * Hosts the main screen: three radio-button tabs show or hide tagged fragments in one content
 * container. It also forwards incoming-call and SMS events to a band through a bound
 * MaxBLEService, gated by reminder flags read from the database. A headset-plug broadcast starts a
 * sync over the 3.5 mm audio jack, with one retry on timeout. Settings fragments call back into
 * this activity so their changes reach the service. State shared across these paths is mService
 * (set by the service connection), the reminder flags, and the static isNewStartup flag that other
 * classes read through getIsNewStartup. onCreate must read isNewStartup before initUI and set up
 * audio before the jack receiver is registered.
 */
package com.selmemex.max.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.audiojack.AudioSync;
import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.DataRead;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.MessageHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.settings.SettingsAlarmFragment;
import com.selmemex.max.main.settings.SettingsGoalFragment;
import com.selmemex.max.main.settings.SettingsProfileFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;

/**
 * Settings fragments reach this activity through the four listener interfaces it implements, so
 * profile, goal and alarm edits and audio-jack sync requests all end up in the callbacks at the
 * bottom of the class.
 */
public class MainActivity extends Activity implements SettingsAlarmFragment.OnAlarmUpdateListener,
		SettingsProfileFragment.OnProfileUpdateListener, SettingsGoalFragment.OnGoalUpdateListener,
		SettingsFragment.AudioSyncListener {

	private String TAG = "MainActivity";

	/**
	 * Taken when the field is initialised during construction; each show helper fetches it again
	 * if it is null.
	 */
	private FragmentManager fMgr = this.getFragmentManager();

	private RadioButton radio_progress;
	private RadioButton radio_activity;
	private RadioButton radio_settings;

	private ImageView image_progress;
	private ImageView image_activity;
	private ImageView image_settings;
	private TextView text_settings;

	/**
	 * Holds the action string from the last ACTION_SHOW_ACTIVITY broadcast, so it can be broadcast
	 * again when ACTION_SHOW_ACTIVITY_FINISH arrives.
	 */
	private String tab_activity = null;

	/**
	 * Set to true by a headset-plug broadcast with state 1 and to false by one with state 0.
	 * onAudioSyn checks it before it starts a manual sync.
	 */
	private boolean isAudioPlugin = false;

	/**
	 * Static, so other classes read it through getIsNewStartup. It starts from the intent extra,
	 * and it is cleared when the progress or activity tab is chosen, when text_settings is
	 * clicked, or when endNewStartUp runs.
	 */
	private static boolean isNewStartup;

	/**
	 * True only when the stored Remind record has call state 0; while it is false, every
	 * call-state change is ignored.
	 */
	private boolean isListenCall = false;

	/**
	 * True only when the stored Remind record has SMS state 0; while it is false, incoming SMS
	 * broadcasts are ignored.
	 */
	private boolean isListenSMS = false;

	private AudioManager audioManager;
	/**
	 * Read once in initAudio; every sync sets the music stream back to this value two seconds
	 * after it starts.
	 */
	private int currentVolume;// 当前声音

	/**
	 * Holds -1 until the first sync. It is refreshed before each sync starts, and the decoded
	 * result is saved under it.
	 */
	private int profileID = -1;

	/**
	 * Created on the first sync and then reused; it stays null if no sync ever runs.
	 */
	private ProgressDialog dialog_sync;

	/**
	 * Runs the delayed set_profile call in onProfileUpdate.
	 */
	private Handler myHandler = new Handler();

	public static boolean getIsNewStartup() {
		return isNewStartup;
	}

	/**
	 * Back opens the quit dialog instead of finishing the activity straight away.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			showQuitAPPDialog(this, keyCode);
			return true;
		}
		// BACK is taken here, so only the dialog's answer finishes the activity. Other keys go to
		// super.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button only sends the task to the back, so the activity, the service binding
	 * and all listeners stay alive; the negative button finishes the activity.
	 */
	private void showQuitAPPDialog(Context context, int keyCode) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.Notice)
				.setMessage(getString(R.string.finish_app_select))
				.setPositiveButton(R.string.Running_in_the_background,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// With false, the call only takes effect when this activity is the
								// root of its task.
								moveTaskToBack(false);

							}
						})
				.setNegativeButton(R.string.Completely_exit,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								if (keyCode == KeyEvent.KEYCODE_BACK) {
									finish();
								}

							}
						}).show();
	}

	/**
	 * The order of the steps matters. isNewStartup must be read before initUI, because initUI
	 * checks it to choose the first tab. initAudio must run before init35mmBroadcastReceiver,
	 * because a plug broadcast can start a sync that uses audioManager and currentVolume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// The extra defaults to false when it is absent, so a normal launch opens the progress
		// tab.
		isNewStartup = getIntent()
				.getBooleanExtra("KEY_IS_NEW_START_UP", false);
		Log.i(TAG, "is new start up:" + isNewStartup);

		initUI();

		initRemindListenerState();

		initSMSReceiver();
		initPhoneListener();
		initServiceConnection();
		initAudio();
		init35mmBroadcastReceiver();

	}

	/**
	 * Registered here and unregistered in onPause, so tab-switch broadcasts are handled only while
	 * this activity is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initReceiver();

	}

	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(myBroadcastReceiver);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The SMS and 3.5 mm receivers, the phone listener and the service binding last from
		// onCreate to onDestroy.
		this.unregisterReceiver(SMSReceiver);
		TelephonyManager tpm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops all callbacks to this listener.
		tpm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		this.unregisterReceiver(my35mmBroadcastReceiver);
		this.unbindService(myServiceConnection);

		DialogHelper.dismissDialog(dialog_sync);
	}

	/**
	 * Checking one tab unchecks the other two through setRadioCheckState. That fires this listener
	 * again with isChecked false for them, which hides their indicators; for settings it also
	 * hides text_settings.
	 */
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			switch (buttonView.getId()) {
			case R.id.radio_progress:
				if (isChecked) {
					// Choosing a non-settings tab ends first-start mode, so the next visit to
					// settings opens the normal settings pages.
					isNewStartup = false;
					setRadioCheckState(radio_progress);
					showFragmentProgress();
				} else {
					setRadioUnCheckState(radio_progress);
				}
				break;
			case R.id.radio_activity:
				if (isChecked) {
					isNewStartup = false;
					setRadioCheckState(radio_activity);
					showFragmentActivity();
				} else {
					setRadioUnCheckState(radio_activity);
				}
				break;
			case R.id.radio_settings:
				if (isChecked) {

					setRadioCheckState(radio_settings);
					text_settings.setVisibility(View.VISIBLE);
					// On a first start, the settings tab opens the profile page directly instead
					// of the settings list.
					if (isNewStartup) {

						Fragment fragment_profile = fMgr
								.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");

						if (fragment_profile == null) {

							fragment_profile = new SettingsProfileFragment();

							MainActivity
									.addFragment(
											fMgr,
											fragment_profile,
											"FRAGMENT_SETTINGS_PROFILE");

						} else {
							// showFragment hides every tagged fragment first, so only the profile
							// page stays visible.
							MainActivity.showFragment(fMgr, fragment_profile);
						}

					} else {
						showFragmentSettings();
					}
				} else {
					setRadioUnCheckState(radio_settings);
					text_settings.setVisibility(View.GONE);
				}
				break;
			}

		}
	};

	/**
	 * Makes the three tabs exclusive by hand: it shows the chosen tab's indicator and unchecks the
	 * other two.
	 */
	private void setRadioCheckState(RadioButton radio) {
		if (radio.getId() == R.id.radio_progress) {
			image_progress.setVisibility(View.VISIBLE);
			radio_activity.setChecked(false);
			radio_settings.setChecked(false);
		} else if (radio.getId() == R.id.radio_activity) {
			image_activity.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_settings.setChecked(false);
		} else if (radio.getId() == R.id.radio_settings) {
			image_settings.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_activity.setChecked(false);
		}
	}

	/**
	 * INVISIBLE keeps the indicator's layout space, so the tab bar does not shift.
	 */
	private void setRadioUnCheckState(RadioButton radio) {
		if (radio.getId() == R.id.radio_progress) {
			image_progress.setVisibility(View.INVISIBLE);
		} else if (radio.getId() == R.id.radio_activity) {
			image_activity.setVisibility(View.INVISIBLE);
		} else if (radio.getId() == R.id.radio_settings) {
			image_settings.setVisibility(View.INVISIBLE);
		}
	}

	// ///////////////////////////////////////fragment
	// operation///////////////////////////////////////////
	/**
	 * 添加fragment
	 * 
	 * @param fMgr
	 * @param fragment
	 * @param fragmentTag
	 */
	public static void addFragment(FragmentManager fMgr, Fragment fragment,
			String fragmentTag) {
		// Does nothing if the manager or the fragment is null. It does not hide other fragments,
		// so callers call hideAllFragment first when only the new page should be visible.
		if (fMgr != null) {

			FragmentTransaction ft = fMgr.beginTransaction();
			if (fragment != null) {
				ft.add(R.id.layout_content, fragment, fragmentTag);
				ft.commit();
			}
		}
	}

	/**
	 * 显示fragment
	 * 
	 * @param fragment
	 */
	public static void showFragment(FragmentManager fMgr, Fragment fragment) {
		// Hides everything in one transaction and shows the fragment in a second one. Committed
		// transactions run in commit order, so the show wins. A null fragment still leaves every
		// page hidden.
		hideAllFragment(fMgr);

		FragmentTransaction ft = fMgr.beginTransaction();
		if (fragment != null) {
			ft.show(fragment);
			ft.commit();
		}

	}

	/**
	 * remove fragment
	 * 
	 * @param fragment
	 */
	public static void removeFragment(FragmentManager fMgr, Fragment fragment) {

		// A null fragment is a no-op. The commit is asynchronous, so the fragment can still be
		// found by tag until the transaction runs.
		if (fragment != null) {

			FragmentTransaction ft = fMgr.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}

	}

	/**
	 * 隐藏所有fragment
	 * 
	 * @param fMgr
	 */
	public static void hideAllFragment(FragmentManager fMgr) {

		// Hides each fragment under the eleven known tags that is currently added. A fragment
		// added under any other tag is not hidden here and would stay visible over the others.
		FragmentTransaction ft = fMgr.beginTransaction();

		Fragment fragment_progress = fMgr
				.findFragmentByTag("FRAGMENT_PROGRESS");
		if (fragment_progress != null) {
			ft.hide(fragment_progress);

		}
		Fragment fragment_activity = fMgr
				.findFragmentByTag("FRAGMENT_ACTIVITY");
		if (fragment_activity != null) {
			ft.hide(fragment_activity);
		}

		Fragment fragment_settings = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null) {
			ft.hide(fragment_settings);
		}

		Fragment fragment_profile = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		if (fragment_profile != null) {
			ft.hide(fragment_profile);
		}

		Fragment fragment_goal = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
		if (fragment_goal != null) {
			ft.hide(fragment_goal);
		}

		Fragment fragment_reminder = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
		if (fragment_reminder != null) {
			ft.hide(fragment_reminder);
		}

		Fragment fragment_alarm = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
		if (fragment_alarm != null) {
			ft.hide(fragment_alarm);
		}

		Fragment fragment_about_us = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if (fragment_about_us != null) {
			ft.hide(fragment_about_us);
		}

		Fragment fragment_manual = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if (fragment_manual != null) {
			ft.hide(fragment_manual);
		}

		Fragment fragment_lost_mode = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_LOST_MODE");
		if (fragment_lost_mode != null) {
			ft.hide(fragment_lost_mode);
		}

		Fragment fragment_remind_function = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_REMIND_FUNCTION");
		if (fragment_remind_function != null) {
			ft.hide(fragment_remind_function);
		}

		ft.commit();
	}

	/**
	 * The first visit creates and adds the page; later visits show the existing instance, so its
	 * state is kept.
	 */
	private void showFragmentProgress() {
		if (fMgr == null) {
			fMgr = this.getFragmentManager();
		}

		Fragment fragment_progress = fMgr
				.findFragmentByTag("FRAGMENT_PROGRESS");

		if (fragment_progress == null) {
			hideAllFragment(fMgr);

			fragment_progress = new ProgressFragment();

			addFragment(fMgr, fragment_progress, "FRAGMENT_PROGRESS");

		} else {
			showFragment(fMgr, fragment_progress);
		}
	}

	private void showFragmentActivity() {

		if (fMgr == null) {
			fMgr = this.getFragmentManager();
		}

		Fragment fragment_activity = fMgr
				.findFragmentByTag("FRAGMENT_ACTIVITY");

		if (fragment_activity == null) {

			hideAllFragment(fMgr);

			fragment_activity = new ActivityFragment();

			addFragment(fMgr, fragment_activity, "FRAGMENT_ACTIVITY");

		} else {
			showFragment(fMgr, fragment_activity);
		}

	}

	/**
	 * Shows the settings sub-page that already exists. Each showFragment hides all pages first, so
	 * when more than one exists, the last one found in this order stays visible. For example, with
	 * both goal and alarm present, alarm is shown. Only when no sub-page exists does it fall back
	 * to the settings list.
	 */
	private void showFragmentSettings() {

		if (fMgr == null) {
			fMgr = this.getFragmentManager();
		}

		Fragment fragment_profile = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");

		if (fragment_profile != null) {
			showFragment(fMgr, fragment_profile);

		}

		Fragment fragment_goal = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");

		if (fragment_goal != null) {

			showFragment(fMgr, fragment_goal);

		}

		Fragment fragment_reminder = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");

		if (fragment_reminder != null) {
			showFragment(fMgr, fragment_reminder);

		}

		Fragment fragment_alarm = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");

		if (fragment_alarm != null) {
			showFragment(fMgr, fragment_alarm);

		}

		Fragment fragment_about_us = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if (fragment_about_us != null) {
			showFragment(fMgr, fragment_about_us);
		}

		Fragment fragment_manual = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if (fragment_manual != null) {
			showFragment(fMgr, fragment_manual);
		}

		Fragment fragment_lost_mode = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_LOST_MODE");

		if (fragment_lost_mode != null) {
			showFragment(fMgr, fragment_lost_mode);
		}

		Fragment fragment_remind_function = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_REMIND_FUNCTION");
		if (fragment_remind_function != null) {
			showFragment(fMgr, fragment_remind_function);
		}

		if (fragment_profile == null && fragment_goal == null
				&& fragment_reminder == null && fragment_alarm == null
				&& fragment_about_us == null && fragment_manual == null
				&& fragment_lost_mode == null && fragment_remind_function == null) {// 第一次进入

			Fragment fragment_settings = fMgr
					.findFragmentByTag("FRAGMENT_SETTINGS");

			if (fragment_settings == null) {

				hideAllFragment(fMgr);

				SettingsFragment fragment = new SettingsFragment();

				addFragment(fMgr, fragment, "FRAGMENT_SETTINGS");
			} else {

				showFragment(fMgr, fragment_settings);
			}
		}

	}

	// /////////////////////////////SMS remind
	// operation///////////////////////////////////////////////

	private BroadcastReceiver SMSReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the originating address of the first message part is forwarded to the band.
			if (isListenSMS) {
				String action = intent.getAction();
				if (action
						.equals("android.provider.Telephony.SMS_RECEIVED")) {

					SmsMessage[] messages = MessageHelper
							.getMessagesFromIntent(intent);
					if (messages.length != 0) {
						SmsMessage message = messages[0];
						Log.i(TAG, message.getOriginatingAddress() + " : "
								+ message.getDisplayOriginatingAddress() + " : "
								+ message.getTimestampMillis());
						sendSMSRemind(MainActivity.this, mService,
								message.getOriginatingAddress());
					}
				}
			}

		}

	};

	// /////////////////////////phone listner
	// operation/////////////////////////////////////////////////

	private boolean isHandup = false;

	/**
	 * isHandup is true from RINGING until the call is answered or ends. isCalling is true from
	 * answering until the next IDLE. For a rejected call: RINGING sends the reminder, then IDLE
	 * with isHandup true and isCalling false sends one termination. For an answered call: OFFHOOK
	 * sends the termination, and the following IDLE sends nothing. An outgoing call reaches
	 * OFFHOOK with isHandup false, so nothing is sent.
	 */
	private boolean isCalling = false;

	private PhoneStateListener myPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			if (isListenCall) {

				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.i(TAG, "phone 空闲");

					// Reached only for an incoming call that was rejected or missed; a call that
					// was answered already sent its termination at OFFHOOK.
					if (isHandup && !isCalling) {
						// 来电挂机后
						Log.i(TAG, "来电终止");
						sendCallTermination(MainActivity.this, mService,
								incomingNumber);
						isHandup = false;
					}
					isCalling = false;
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					Log.i(TAG, "phone 来电 " + incomingNumber);
					sendCallRemind(MainActivity.this, mService, incomingNumber);
					isHandup = true;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.i(TAG, "phone 通话中");
					// in a call
					if (isHandup) {

						Log.i(TAG, "phone 接通来电");
						// 来电接通
						sendCallTermination(MainActivity.this, mService,
								incomingNumber);

						// isHandup is cleared so that neither the later IDLE nor an outgoing
						// call sends a second termination. IDLE then clears isCalling.
						isHandup = false;
						isCalling = true;
					}

					break;
				}
			}
		}

	};

	/**
	 * Each send helper writes only when the service is bound and the band is connected; otherwise
	 * it shows a toast instead.
	 */
	private void sendCallRemind(Context context, MaxBLEService mService,
			String number) {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.write_call_reminder(number);

		} else {
			Toast.makeText(context,
					context.getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the termination without a number; the number argument is not passed to the service.
	 */
	private void sendCallTermination(Context context, MaxBLEService mService,
			String number) {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.write_call_termination();
		} else {
			Toast.makeText(context,
					context.getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	private void sendSMSRemind(Context context, MaxBLEService mService,
			String number) {

		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.write_sms_reminder(number);
		} else {
			Toast.makeText(context,
					context.getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();

		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	private void initUI() {
		// setChecked at the end of this method fires myOnCheckedChangeListener, which adds the
		// first visible fragment. So the listeners and views must be wired before that call.
		radio_progress = (RadioButton) findViewById(R.id.radio_progress);
		radio_progress.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_activity = (RadioButton) findViewById(R.id.radio_activity);
		radio_activity.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_settings = (RadioButton) findViewById(R.id.radio_settings);
		radio_settings.setOnCheckedChangeListener(myOnCheckedChangeListener);

		image_progress = (ImageView) findViewById(R.id.image_progress);

		image_activity = (ImageView) findViewById(R.id.image_activity);

		image_settings = (ImageView) findViewById(R.id.image_settings);

		text_settings = (TextView) findViewById(R.id.text_settings);
		text_settings.setOnClickListener(myOnClickListener);
		// Hidden until the settings tab is checked; the checked-change listener toggles it with
		// the tab.
		text_settings.setVisibility(View.GONE);

		if (isNewStartup) {
			radio_settings.setChecked(true);

		} else {
			radio_progress.setChecked(true);

		}
	}

	/**
	 * text_settings is visible only on the settings tab and works as a way back to the settings
	 * list.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.text_settings:
				isNewStartup = false;

				removeSettingSonFragmentAndShowSettingsFragment();

				break;
			}
		}
	};

	/**
	 * Removes every settings sub-page, so that showFragmentSettings falls back to the list on
	 * later visits.
	 */
	private void removeSettingSonFragmentAndShowSettingsFragment() {
		if (fMgr == null) {
			fMgr = this.getFragmentManager();
		}

		Fragment fragment_profile = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");

		if (fragment_profile != null) {
			removeFragment(fMgr, fragment_profile);

		}

		Fragment fragment_goal = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");

		if (fragment_goal != null) {

			removeFragment(fMgr, fragment_goal);

		}

		Fragment fragment_reminder = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");

		if (fragment_reminder != null) {
			removeFragment(fMgr, fragment_reminder);

		}

		Fragment fragment_alarm = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");

		if (fragment_alarm != null) {
			removeFragment(fMgr, fragment_alarm);

		}

		Fragment fragment_about_us = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if (fragment_about_us != null) {
			removeFragment(fMgr, fragment_about_us);
		}

		Fragment fragment_manual = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if (fragment_manual != null) {
			removeFragment(fMgr, fragment_manual);
		}

		Fragment fragment_lost_mode = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_LOST_MODE");

		if (fragment_lost_mode != null) {
			removeFragment(fMgr, fragment_lost_mode);
		}

		Fragment fragment_remind_function = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS_REMIND_FUNCTION");
		if (fragment_remind_function != null) {
			removeFragment(fMgr, fragment_remind_function);
		}

		Fragment fragment_settings = fMgr
				.findFragmentByTag("FRAGMENT_SETTINGS");

		// The list may not exist yet, for example after a first start that opened the profile page
		// directly, so it is added here.
		if (fragment_settings != null) {

			showFragment(fMgr, fragment_settings);
		} else {
			SettingsFragment fragment = new SettingsFragment();

			addFragment(fMgr, fragment, "FRAGMENT_SETTINGS");
		}
	}

	/**
	 * Stays null until onServiceConnected runs; every use in this class checks it for null first.
	 */
	private MaxBLEService mService = null;

	private ServiceConnection myServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this only when the connection is lost unexpectedly, not on
			// unbindService.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
			if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "connected to device");
			} else {
				Log.i(TAG, "disconnected to device");

			}

		}
	};

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
	 * onDestroy.
	 */
	private void initServiceConnection() {
		Intent bindIntent = new Intent(MainActivity.this, MaxBLEService.class);
		bindService(bindIntent, myServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Lets other components switch tabs. ACTION_SHOW_ACTIVITY carries KEY_TAB, whose value becomes
	 * the action of a new broadcast.
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("ACTION_SHOW_PROGRESS")) {
				radio_progress.setChecked(true);
			} else if (action.equals("ACTION_SHOW_ACTIVITY")) {
				radio_activity.setChecked(true);

				tab_activity = intent
						.getStringExtra("KEY_TAB");
				Log.i(TAG, "send " + tab_activity);
				// The KEY_TAB extra is used as the action of the broadcast sent here, and it is
				// kept in tab_activity.
				Intent intent_activity = new Intent(tab_activity);
				sendBroadcast(intent_activity);

			} else if (action.equals("ACTION_SHOW_ACTIVITY_FINISH")) {
				// The tab broadcast is sent again only if an ACTION_SHOW_ACTIVITY has stored a
				// tab.
				if (tab_activity != null) {
					Log.i(TAG, "send " + tab_activity);
					Intent intent_activity = new Intent(tab_activity);
					sendBroadcast(intent_activity);
				}
			} else if (action.equals("ACTION_SET_REMIND_SUCCESS")) {
				// Reloads the call and SMS flags after the reminder settings are saved.
				initRemindListenerState();
			}

		}
	};

	private void initReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("ACTION_SHOW_PROGRESS");
		f.addAction("ACTION_SHOW_ACTIVITY");
		f.addAction("ACTION_SHOW_ACTIVITY_FINISH");
		f.addAction("ACTION_SET_REMIND_SUCCESS");
		registerReceiver(myBroadcastReceiver, f);
	}

	/**
	 * A state of 0 turns listening on. For example, call state 0 and SMS state 1 mean calls are
	 * forwarded and SMS are ignored. With no record, both flags keep their previous values.
	 */
	private void initRemindListenerState() {

		// This local profileID shadows the field, so the field used for syncs is left unchanged
		// here.
		int profileID = BluetoothActivity.initProfileID(this);
		Remind remind = DatabaseProvider.queryRemind(this, profileID);

		if (remind != null) {

			int callState = remind.getCallRemindState();
			if (callState == 0) {
				isListenCall = true;
			} else {
				isListenCall = false;
			}

			int smsState = remind.getSMSRemindState();
			if (smsState == 0) {
				isListenSMS = true;
			} else {
				isListenSMS = false;
			}

		}
	}

	private void initPhoneListener() {

		TelephonyManager tpm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);// 获取电话服务

		tpm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);// 对电话状态进行监听
	}

	private void initSMSReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(SMSReceiver, f);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so jack events are handled even while
	 * the activity is paused.
	 */
	private void init35mmBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.audiojack.ACTION_DECODER_OK");
		intentFilter.addAction("com.selmemex.audiojack.ACTION_TIME_OUT");
		// ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current jack
		// state at once; if a plug is already in, a sync starts during onCreate.
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(my35mmBroadcastReceiver, intentFilter);
	}

	/**
	 * Counts consecutive sync timeouts. It is cleared only by a decoded 20-byte result or by an
	 * unplug. First timeout: 1 < 2, so a retry is sent. Second timeout: 2, so the sync stops.
	 */
	private int timeoutCount = 0;

	private BroadcastReceiver my35mmBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.selmemex.audiojack.ACTION_DECODER_OK")) {

				Log.i(TAG, "com.selmemex.audiojack.ACTION_DECODER_OK");

				// The result is saved only when it is exactly 20 bytes long; the dialog is hidden
				// in either case.
				byte[] dat_bit = intent.getByteArrayExtra("result");

				if (dat_bit != null && dat_bit.length == 20) {
					DataRead read = ParserHelper.parse35mmValue(
							MainActivity.this, dat_bit);

					// Saves under the profileID captured when this sync started.
					BluetoothActivity.saveHistoryDate(MainActivity.this, read,
							profileID);
					BluetoothActivity
							.sendHistoryDataChangeBroadcast(MainActivity.this);

					timeoutCount = 0;

					Toast.makeText(MainActivity.this,
							getString(R.string.sync_finish), Toast.LENGTH_SHORT)
							.show();

				}

				DialogHelper.hideDialog(dialog_sync);

			} else if (action.equals("com.selmemex.audiojack.ACTION_TIME_OUT")) {

				Log.i(TAG, "com.selmemex.audiojack.ACTION_TIME_OUT");

				timeoutCount++;
				if (timeoutCount < 2) {

					Toast.makeText(
							context,
							MainActivity.this
									.getString(R.string.mm35_time_out_request_sync_again),
							Toast.LENGTH_SHORT).show();

					byte[] value = ParserHelper.get35mmValue(
							MainActivity.this, 0);
					beginSync_35mm(value);
				} else {
					Log.i(TAG, "time out count above 2, stop sycn");
					DialogHelper.hideDialog(dialog_sync);
					Toast.makeText(
							context,
							MainActivity.this
									.getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again),
							Toast.LENGTH_SHORT).show();
				}

			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {

				Log.i(TAG, "headset plug state change");

				// The state extra is 0 when the plug is removed and 1 when it is inserted; other
				// values are ignored.
				if (intent.hasExtra("state")) {
					if (intent.getIntExtra("state", 0) == 0) {

						Log.i(TAG, "Audio jack disconnected");
						isAudioPlugin = false;
						timeoutCount = 0;
					} else if (intent.getIntExtra("state", 0) == 1) {

						// The profile, then the dialog, then the request are the same steps
						// onAudioSyn takes.
						profileID = BluetoothActivity.initProfileID(MainActivity.this);
						
						showSyncDialog();
						
						Log.i(TAG, "Audio jack connected");
						isAudioPlugin = true;
						// 发送开始同步的请求
						Log.i(TAG, "send sync request");
						byte[] value = ParserHelper.get35mmValue(
								MainActivity.this, 0);
						beginSync_35mm(value);
					}
				}

			}
		}

	};

	/**
	 * Sends the request bytes through the audio jack, then sets the music stream back to
	 * currentVolume 2000 ms later. currentVolume and audioManager are set in initAudio, which
	 * onCreate calls before the 3.5 mm receiver that leads here is registered.
	 */
	private void beginSync_35mm(byte[] value) {

		AudioSync.startAudioSync(this, audioManager, value, 0);

		// 2秒后恢复原来的音量
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// This is the volume captured in onCreate, not the volume at the moment the sync
				// started.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume, 0);
			}
		}, 2000);

	}

	private void initAudio() {
		// While this activity is in front, the hardware volume keys change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);// 初始化audioManager对象

		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);// 获取当前声音

	}

	private void showSyncDialog() {
		// The dialog is created once and reused; touching outside it does not cancel it.
		if (dialog_sync == null) {

			dialog_sync = DialogHelper.showProgressDialog(this,
					getString(R.string.synchronizing));
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();

		} else {
			dialog_sync.show();
		}
	}

	/**
	 * Sends the language setting first and the profile 300 ms later through myHandler. The
	 * runnable reads mService when it runs.
	 */
	@Override
	public void onProfileUpdate() {

		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			
			
			mService.set_language(this);
			
			
			myHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mService.set_profile(MainActivity.this);
				
				}
			}, 300);
		} else {
			Toast.makeText(this,
					getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
		
		

	}

	/**
	 * Sends the goal only when the band is connected; otherwise it shows a toast.
	 */
	@Override
	public void onGoalUpdate() {

		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_target(this);
		} else {
			Toast.makeText(this,
					getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike the profile and goal callbacks, it shows no toast when the band is not connected.
	 */
	@Override
	public void onAlarmUpdate() {

		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_alarm(this);
		}
	}

	/**
	 * Clearing the static flag makes the settings tab open the normal settings pages from now on.
	 */
	@Override
	public void endNewStartUp() {
		isNewStartup = false;
	}

	/**
	 * Starts an audio-jack sync only while a headset-plug broadcast has last reported state 1;
	 * otherwise it only shows a toast. isAudioPlugin is set only by my35mmBroadcastReceiver, which
	 * onCreate registers through init35mmBroadcastReceiver.
	 */
	@Override
	public void onAudioSyn() {

		if (isAudioPlugin) {

			// The profile ID is refreshed first, so the result of this sync is saved under the
			// current profile.
			profileID = BluetoothActivity.initProfileID(MainActivity.this);
			
			showSyncDialog();
			
			// 发送开始同步的请求
			Log.i(TAG, "send sync request");
			byte[] value = ParserHelper.get35mmValue(MainActivity.this, 0);
			beginSync_35mm(value);

		} else {
			Toast.makeText(this,
					getString(R.string.please_plug_in_audio_jack),
					Toast.LENGTH_SHORT).show();
		}

	}

}
