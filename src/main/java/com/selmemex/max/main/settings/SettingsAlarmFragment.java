/*
 * The page loads the profile's saved alarm into the controls once the view is built. The user
 * picks the time and the duration on wheel panels that open from two text fields. On save, the
 * controls are turned back into an Alarm, which is inserted or updated before the host activity is
 * called. Between wheel picks the two text fields hold the chosen values, so both loading and
 * saving go through their text. The profile is read when the view is created, and while it is -1
 * nothing is read from or written to the database.
 */
package com.selmemex.max.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.Alarm;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The band's alarm for the current profile: switch, time, duration and repeat days. Saved as the
 * Alarm that ParserHelper.getAlarmValue sends, with the same inverted flags as the reminder page
 * (0 means on or checked).
 */
public class SettingsAlarmFragment extends Fragment {

	/**
	 * Checked means the alarm is on.
	 */
	private ToggleButton button_switch;
	/**
	 * initUI orders the buttons Monday to Sunday at indices 0 to 6, and initAlarm and actionSave
	 * both rely on that order.
	 */
	private ToggleButton[] button_days;

	/**
	 * Each wheel's item position indexes the array its adapter shows: Global.ARRAY_HOUR_23,
	 * ARRAY_MINUTE_ONE or ARRAY_DURATION.
	 */
	private WheelView wheel_hour, wheel_minute, wheel_duration;
	private View view_time, view_duration;
	private TextView text_time, text_duration;

	/**
	 * It stays -1 until onCreateView reads it. If it is still -1 afterwards, there is no profile,
	 * and the page neither loads nor writes an alarm.
	 */
	private int profileID = -1;

	/**
	 * Set in onAttach to the host activity. actionSave calls it after each save, whatever the
	 * profile.
	 */
	private OnAlarmUpdateListener mCallback;

	/** Implemented by the host activity, which writes the saved alarm to the band. */
	public interface OnAlarmUpdateListener {
		public abstract void onAlarmUpdate();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails here, when attached, with its name in
		// the message, not at the first save.
		try {
			mCallback = (OnAlarmUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAlarmUpdateListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_alarm, container, false);
		// This must come before initAlarm, which queries by it.
		this.profileID = BluetoothActivity.initProfileID(getActivity());
		initUI(view);
		initAlarm();
		return view;
	}

	/** Upserts the alarm on the screen for the profile, then tells the activity. */
	private void actionSave() {
		Alarm alarm = new Alarm();
		alarm.setState(button_switch.isChecked() ? 0 : 1);

		// text_time is always "HH:mm", as actionTimeCommit and initAlarm write it.
		String time = text_time.getText().toString();
		// For "07:05", index is 2, so the hour parses "07" to 7 and the minute parses "05" to 5.
		int index = time.indexOf(":");
		alarm.setHour(Integer.parseInt(time.substring(0, index)));
		alarm.setMinute(Integer.parseInt(time.substring(index + 1)));
		// The duration is stored as the shown text, an entry of Global.ARRAY_DURATION, not as its
		// index.
		alarm.setDuration(text_duration.getText().toString());

		alarm.setMonday(button_days[0].isChecked() ? 0 : 1);
		alarm.setTuesday(button_days[1].isChecked() ? 0 : 1);
		alarm.setWednesday(button_days[2].isChecked() ? 0 : 1);
		alarm.setThursday(button_days[3].isChecked() ? 0 : 1);
		alarm.setFriday(button_days[4].isChecked() ? 0 : 1);
		alarm.setSaturday(button_days[5].isChecked() ? 0 : 1);
		alarm.setSunday(button_days[6].isChecked() ? 0 : 1);

		// A query decides between insert and update, so a profile's first save inserts and later
		// saves update.
		if (profileID != -1) {
			Alarm temp = DatabaseProvider.queryAlarm(getActivity(), profileID);
			if (temp == null) {
				DatabaseProvider.insertAlarm(getActivity(), profileID, alarm);
			} else {
				DatabaseProvider.updateAlarm(getActivity(), profileID, alarm);
			}
		}

		// The toast and the callback follow whatever the profileID.
		Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
		mCallback.onAlarmUpdate();
	}

	//actions about WheelView
	private void actionClickTime() {
		// The two wheel panels share the screen, so the other one is hidden before this one opens;
		// the wheels start on the time shown.
		SettingsProfileFragment.hideWheel(view_duration);
		String time = text_time.getText().toString();
		// The wheels are turned to the shown hour and minute. A text not found in the arrays
		// leaves that wheel where it was.
		int index = time.indexOf(":");
		WheelHelper.setWheelCurrentItem(time.substring(0, index), Global.ARRAY_HOUR_23, wheel_hour);
		WheelHelper.setWheelCurrentItem(time.substring(index + 1), Global.ARRAY_MINUTE_ONE, wheel_minute);
		SettingsProfileFragment.showWheel(view_time);
	}

	private void actionClickDuration() {
		SettingsProfileFragment.hideWheel(view_time);
		// The wheel starts on the shown duration, found by its text in Global.ARRAY_DURATION.
		WheelHelper.setWheelCurrentItem(text_duration.getText().toString(), Global.ARRAY_DURATION, wheel_duration);
		SettingsProfileFragment.showWheel(view_duration);
	}

	private void actionTimeCommit() {
		// The wheel positions become the "HH:mm" text that actionSave and actionClickTime split at
		// the colon. Nothing is stored until the save button is pressed.
		SettingsProfileFragment.hideWheel(view_time);
		text_time.setText(Global.ARRAY_HOUR_23[wheel_hour.getCurrentItem()] + ":"
				+ Global.ARRAY_MINUTE_ONE[wheel_minute.getCurrentItem()]);
	}

	private void actionDurationCommit() {
		// Only the shown text changes here, and actionSave reads it later.
		SettingsProfileFragment.hideWheel(view_duration);
		text_duration.setText(Global.ARRAY_DURATION[wheel_duration.getCurrentItem()]);
	}

	//initUI
	private void initAlarm() {
		// With no profile the query is skipped, and the defaults below are shown.
		Alarm alarm = profileID != -1 ? DatabaseProvider.queryAlarm(getActivity(), profileID) : null;
		if (alarm != null) {
			button_switch.setChecked(alarm.getState() == 0);
			// This builds the same colon layout that actionSave and actionClickTime split.
			text_time.setText(Global.df_1.format(alarm.getHour()) + ":" + Global.df_1.format(alarm.getMinute()));
			text_duration.setText(alarm.getDuration());
			// The days are read in the Monday-to-Sunday order of button_days, so index i sets the
			// matching button.
			int[] days = { alarm.getMonday(), alarm.getTuesday(), alarm.getWednesday(), alarm.getThursday(),
					alarm.getFriday(), alarm.getSaturday(), alarm.getSunday() };
			for (int i = 0; i < days.length; i++) {
				button_days[i].setChecked(days[i] == 0);
			}
		} else {
			// No saved alarm yet: off, on no day, at the time the band gets without one, with the
			// first duration.
			button_switch.setChecked(false);
			text_time.setText(Global.df_1.format(ParserHelper.DEFAULT_ALARM_HOUR) + ":"
					+ Global.df_1.format(ParserHelper.DEFAULT_ALARM_MINUTE));
			text_duration.setText(Global.ARRAY_DURATION[0]);
			for (ToggleButton button_day : button_days) {
				button_day.setChecked(false);
			}
		}
	}

	private void initUI(View view) {
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		// back & save
		ImageView button_back = (ImageView) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);

		ImageView button_save = (ImageView) view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);

		// logo
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		button_switch = (ToggleButton) view.findViewById(R.id.button_alarm_switch);

		// These labels only get the font and take no clicks.
		int[] labels = { R.id.text_title, R.id.text_label_clock, R.id.text_label_time, R.id.text_label_duration };
		for (int id : labels) {
			((TextView) view.findViewById(id)).setTypeface(face);
		}

		text_time = (TextView) view.findViewById(R.id.text_time);
		text_time.setTypeface(face);
		// A click on the time opens the hour and minute panel, and the duration text below opens
		// its own panel.
		text_time.setOnClickListener(myOnClickListener);

		text_duration = (TextView) view.findViewById(R.id.text_duration);
		text_duration.setTypeface(face);
		text_duration.setOnClickListener(myOnClickListener);

		//init WheelView
		wheel_hour = (WheelView) view.findViewById(R.id.wheel_hour);
		wheel_hour.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR_23));

		wheel_minute = (WheelView) view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_MINUTE_ONE));

		wheel_duration = (WheelView) view.findViewById(R.id.wheel_wheel);
		wheel_duration.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_DURATION));

		view_time = view.findViewById(R.id.layout_wheel_time);
		view_duration = view.findViewById(R.id.layout_wheel_duration);

		// The two-wheel commit button confirms the time panel, and the one-wheel commit button
		// confirms the duration panel.
		Button button_time_commit = (Button) view.findViewById(R.id.button_two_wheel_commit);
		button_time_commit.setOnClickListener(myOnClickListener);

		Button button_duration_commit = (Button) view.findViewById(R.id.button_one_wheel_commit);
		button_duration_commit.setOnClickListener(myOnClickListener);

		//mon, tue, wed, thu, fri, sat, sun
		int[] days = { R.id.button_mon, R.id.button_tue, R.id.button_wed, R.id.button_thu, R.id.button_fri,
				R.id.button_sat, R.id.button_sun };
		// Sized to the seven ids above, matching the seven days initAlarm and actionSave handle.
		button_days = new ToggleButton[days.length];
		for (int i = 0; i < days.length; i++) {
			button_days[i] = (ToggleButton) view.findViewById(days[i]);
		}
	}

	//listener
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// All clickable views of the page share this listener, and it dispatches on the view
			// id.
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				// This fragment is passed to SettingsFragment.actionBack, so leaving the page does
				// not save the alarm.
				SettingsFragment.actionBack(getActivity(), SettingsAlarmFragment.this);
				break;
			case R.id.button_save:
				// This saves whatever the controls show now, including wheel choices already
				// committed to the text fields.
				actionSave();
				break;
			case R.id.text_time:
				actionClickTime();
				break;
			case R.id.text_duration:
				actionClickDuration();
				break;
			case R.id.button_two_wheel_commit:
				actionTimeCommit();
				break;
			case R.id.button_one_wheel_commit:
				actionDurationCommit();
				break;
			default:
				break;
			}
		}
	};
}
