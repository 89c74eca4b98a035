/*
 * Edits the reminder stored for the current profile: an on/off switch, begin and end hours, a
 * repeat interval and seven weekday toggles. onCreateView resolves the profile id, builds the
 * widgets and then fills them from the database or with defaults. The time and interval texts are
 * edited through wheel panels: tapping a text opens a panel, and its commit button writes the
 * wheel choice back into that text. Saving parses those texts into a Reminder and inserts or
 * updates it for the profile. Throughout, a checked toggle maps to the stored value 0 and an
 * unchecked one to 1.
 */
package com.selmemex.max.main.settings;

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
import com.selmemex.max.been.Reminder;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsReminderFragment extends Fragment{
	
	
	private ToggleButton button_switch;
	private ToggleButton button_mon,button_tue,button_wed,button_thu,button_fri,button_sat,button_sun;
	private ArrayWheelAdapter<String> adapter_hour,adapter_minute,adapter_interval; 
	
	private WheelView wheel_hour,wheel_minute,wheel_interval;
	private View view_time,view_interval;
	private TextView text_time_begin,text_time_end,text_interval;
	
	/**
	 * -1 means no profile could be resolved; initReminder then loads nothing and actionSave writes
	 * nothing.
	 */
	private int profileID = -1;
	/**
	 * Set by the click listener just before the shared time panel opens, and read by
	 * actionTimeCommit to choose which text receives the wheel value; with 0 a commit only hides
	 * the panel.
	 */
	private int clickTimeType = 0;//0:none,1:begin time,2:end time.

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_settings_reminder, container,false);
		// The profile id must be known before initReminder, and initUI must assign the widget
		// fields before initReminder writes into them.
		this.profileID = BluetoothActivity.initProfileID(getActivity());
		initUI(view);
		initReminder();
		return view;
	}
	
	
	/**
	 * Builds a Reminder only from the current widget texts and toggle states, so the panels must
	 * have been committed for a choice to count.
	 */
	private void actionSave(){
		Reminder reminder = new Reminder();
		//1 state
		if(button_switch.isChecked())
			reminder.setState(0);
		else
			reminder.setState(1);
		
		//2:begin hour & end hour
		String time_begin = text_time_begin.getText().toString();
		// Only the hour part before ':' is kept, so "07:30" is stored as "07" and its minutes are
		// dropped; every text this class sets contains ':'.
		int index = time_begin.indexOf(":");
		String beginHour = time_begin.substring(0,index);
		reminder.setBegin_hour(beginHour);
		
		String time_end = text_time_end.getText().toString();
		int index2 = time_end.indexOf(":");
		String endHour = time_end.substring(0,index2);
		reminder.setEnd_hour(endHour);
		
		// When the helper rejects the begin/end pair, only the failure toast shows and no
		// interval, days or database write follow.
		boolean checkDatetime = SettingsProfileFragment.checkDatetime(time_begin, time_end);
		if(!checkDatetime){
			Toast.makeText(getActivity(), getString(R.string.Reminder_save_fail), Toast.LENGTH_SHORT).show();
		}else{
			//3 interval
			String interval = text_interval.getText().toString().replace("mins", "");
			reminder.setInterval(interval);
			
			//4 days
			if(button_mon.isChecked())
				reminder.setMonday(0);
			else
				reminder.setMonday(1);
			if(button_tue.isChecked())
				reminder.setTuesday(0);
			else
				reminder.setTuesday(1);
			if(button_wed.isChecked())
				reminder.setWednesday(0);
			else
				reminder.setWednesday(1);
			if(button_thu.isChecked())
				reminder.setThursday(0);
			else
				reminder.setThursday(1);
			if(button_fri.isChecked())
				reminder.setFriday(0);
			else
				reminder.setFriday(1);
			if(button_sat.isChecked())
				reminder.setSaturday(0);
			else
				reminder.setSaturday(1);
			if(button_sun.isChecked())
				reminder.setSunday(0);
			else
				reminder.setSunday(1);
			
			//insert into database
			if (profileID != -1) {
				// An existing reminder for the profile is updated; otherwise a new one is
				// inserted.
				Reminder temp = DatabaseProvider.queryReminder(getActivity(),
						profileID);
				if (temp == null) {
					DatabaseProvider.insertReminder(getActivity(), profileID,
							reminder);
				} else {
					DatabaseProvider.updateReminder(getActivity(), profileID,
							reminder);
				}
			}

			// With no profile (-1) nothing was saved, and the toast says so.
			Toast.makeText(this.getActivity(), getString(profileID != -1 ? R.string.Save_succeeded : R.string.Reminder_save_fail),Toast.LENGTH_SHORT).show();
		}
	}
	
	//actions about WheelView
	private void actionClickTime(){
		// The interval panel is hidden first so that only one wheel panel is open at a time.
		SettingsProfileFragment.hideWheel(view_interval);
		SettingsProfileFragment.showWheel(view_time, wheel_hour, wheel_minute);
	}
	
	private void actionClickDuration(){
		// Mirrors actionClickTime, closing the time panel before opening the interval one.
		SettingsProfileFragment.hideWheel(view_time);
		SettingsProfileFragment.showWheel(view_interval);
	}
	
	/**
	 * The wheel positions index into the same arrays that back the wheel adapters, and the result
	 * is those two entries joined by ':'.
	 */
	private void actionTimeCommit(){
		SettingsProfileFragment.hideWheel(view_time);
		
		String hour = Global.ARRAY_HOUR_23[wheel_hour.getCurrentItem()];
		String minute = Global.ARRAY_MINUTE_ONE[wheel_minute.getCurrentItem()];
		
		// When clickTimeType is still 0, neither text changes.
		if(clickTimeType == 1) {
			text_time_begin.setText(hour+":"+minute);
		}else if(clickTimeType == 2){
			text_time_end.setText(hour+":"+minute);
		}
	}
	
	private void actionDurationCommit(){
		SettingsProfileFragment.hideWheel(view_interval);
		
		// The text takes the duration entry exactly as listed, and actionSave later removes any
		// "mins" from it.
		String duration = Global.ARRAY_DURATION[wheel_interval.getCurrentItem()];
		text_interval.setText(duration);
	}
	
	//initUI
	private void initReminder(){
		// With no profile the widgets keep their layout defaults.
		if (profileID != -1) {
			Reminder reminder = DatabaseProvider.queryReminder(getActivity(),
					profileID);
			if (reminder != null) {
				
				int state = reminder.getState();
				String beginHour = reminder.getBegin_hour();
				String endHour = reminder.getEnd_hour();
				String interval = reminder.getInterval();
				int monday = reminder.getMonday();
				int tuesday = reminder.getTuesday();
				int wednesday = reminder.getWednesday();
				int thursday = reminder.getThursday();
				int friday = reminder.getFriday();
				int saturday = reminder.getSaturday();
				int sunday = reminder.getSunday();
				
				// A stored state of 0 means on, matching actionSave's inverted mapping.
				if (state == 0) {
					button_switch.setChecked(true);
				} else {
					button_switch.setChecked(false);
				}
				
				// Only the hour is stored, so the times always reload as whole hours: a stored
				// "07" is shown as "07:00".
				text_time_begin.setText(beginHour+":00");
				text_time_end.setText(endHour+":00");
				// The "mins" suffix added here is the one actionSave strips again.
				text_interval.setText(interval+"mins");
				
				if (monday == 0) {
					button_mon.setChecked(true);
				} else {
					button_mon.setChecked(false);
				}
				if (tuesday == 0) {
					button_tue.setChecked(true);
				} else {
					button_tue.setChecked(false);
				}
				if (wednesday == 0) {
					button_wed.setChecked(true);
				} else {
					button_wed.setChecked(false);
				}
				if (thursday == 0) {
					button_thu.setChecked(true);
				} else {
					button_thu.setChecked(false);
				}
				if (friday == 0) {
					button_fri.setChecked(true);
				} else {
					button_fri.setChecked(false);
				}
				if (saturday == 0) {
					button_sat.setChecked(true);
				} else {
					button_sat.setChecked(false);
				}
				if (sunday == 0) {
					button_sun.setChecked(true);
				} else {
					button_sun.setChecked(false);
				}
			}else{
				// With no stored reminder the defaults are: switch off, no days, the first
				// duration entry, and both times set to the current hour; at 14:20, for example,
				// begin and end both show hour 14 formatted by Global.df_1 followed by ":00".
				button_switch.setChecked(false);
				text_interval.setText(Global.ARRAY_DURATION[0]);
				button_mon.setChecked(false);
				button_tue.setChecked(false);
				button_wed.setChecked(false);
				button_thu.setChecked(false);
				button_fri.setChecked(false);
				button_sat.setChecked(false);
				button_sun.setChecked(false);
				
				Calendar cal = Calendar.getInstance();
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				text_time_begin.setText(Global.df_1.format(hour)+":00");
				text_time_end.setText(Global.df_1.format(hour)+":00");
			}
		}
		
	}
	
	private void initUI(View view) {

		// The font is loaded once and applied to the title, the labels and the three value texts.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		// back & save
		ImageView button_back = (ImageView) view.findViewById(R.id.button_back);
		// Back, save and logo all share myOnClickListener, which dispatches on view id.
		button_back.setOnClickListener(myOnClickListener);

		ImageView button_save = (ImageView) view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);

		// logo
		ImageView image_logo = (ImageView) view
				.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		button_switch = (ToggleButton) view.findViewById(R.id.button_reminder_switch);

		TextView text_title = (TextView) view.findViewById(R.id.text_title);
		text_title.setTypeface(face);
		
		TextView text_label_reminder = (TextView) view.findViewById(R.id.text_label_reminder);
		text_label_reminder.setTypeface(face);
		
		TextView text_label_begintime = (TextView) view.findViewById(R.id.text_label_begintime);
		text_label_begintime.setTypeface(face);
		
		TextView text_label_endtime = (TextView) view.findViewById(R.id.text_label_endtime);
		text_label_endtime.setTypeface(face);
		
		TextView text_label_interval = (TextView) view.findViewById(R.id.text_label_interval);
		text_label_interval.setTypeface(face);
		
		//begin time
		text_time_begin = (TextView) view.findViewById(R.id.text_time_begin);
		text_time_begin.setTypeface(face);
		// Tapping either time text or the interval text opens the matching wheel panel through the
		// listener.
		text_time_begin.setOnClickListener(myOnClickListener);
		
		//interval
		text_interval = (TextView) view.findViewById(R.id.text_interval);
		text_interval.setTypeface(face);
		text_interval.setOnClickListener(myOnClickListener);
		
		//end time
		text_time_end = (TextView) view.findViewById(R.id.text_time_end);
		text_time_end.setTypeface(face);
		text_time_end.setOnClickListener(myOnClickListener);
		
		//init WheelView
		adapter_hour = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR_23);
		adapter_minute = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_MINUTE_ONE);
		adapter_interval = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_DURATION);
		
		wheel_hour = (WheelView) view.findViewById(R.id.wheel_hour);
		wheel_hour.setViewAdapter(adapter_hour);
		
		wheel_minute = (WheelView) view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(adapter_minute);
		
		wheel_interval = (WheelView) view.findViewById(R.id.wheel_wheel);
		wheel_interval.setViewAdapter(adapter_interval);
		
		// These layouts are the panels shown and hidden through the SettingsProfileFragment
		// helpers.
		view_time = view.findViewById(R.id.layout_wheel_time_begin);
		view_interval = view.findViewById(R.id.layout_wheel_interval);
		
		// The two-wheel commit button serves both the begin and the end time.
		Button button_time_commit = (Button) view.findViewById(R.id.button_two_wheel_commit);
		button_time_commit.setOnClickListener(myOnClickListener);

		Button button_duration_commit = (Button) view.findViewById(R.id.button_one_wheel_commit);
		button_duration_commit.setOnClickListener(myOnClickListener);
		
		//mon, tue, wed, thu, fri, sat, sun
		button_mon = (ToggleButton) view.findViewById(R.id.button_mon);
		button_tue = (ToggleButton) view.findViewById(R.id.button_tue);
		button_wed = (ToggleButton) view.findViewById(R.id.button_wed);
		button_thu = (ToggleButton) view.findViewById(R.id.button_thu);
		button_fri = (ToggleButton) view.findViewById(R.id.button_fri);
		button_sat = (ToggleButton) view.findViewById(R.id.button_sat);
		button_sun = (ToggleButton) view.findViewById(R.id.button_sun);

	}
	
	//listener
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The begin and end cases record which text is being edited before opening the shared
			// time panel, while the commit cases apply the current wheel positions.
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				// Back navigation is handed to SettingsFragment together with this fragment
				// instance.
				SettingsFragment.actionBack(getActivity(),
						SettingsReminderFragment.this);
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.text_time_begin:
				clickTimeType = 1;
				actionClickTime();
				break;
				
			case R.id.text_time_end:
				clickTimeType = 2;
				actionClickTime();
				break;
				
			case R.id.text_interval:
				actionClickDuration();
				break;
				
			case R.id.button_one_wheel_commit:
				actionDurationCommit();
				break;
			case R.id.button_two_wheel_commit:
				actionTimeCommit();
				break;
				
			default:
				break;
			}
		}
	};

}
