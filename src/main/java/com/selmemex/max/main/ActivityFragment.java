package com.selmemex.max.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.LineValue;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One day of the chosen measure (steps, calories or sleep), hour by hour, with the day's total.
 * Touching an hour marks it with its value.
 */
public class ActivityFragment extends Fragment {

	/** Tab actions: ProgressFragment puts one in KEY_TAB, MainActivity sends it on as an action. */
	public static final String TAB_STEPS = "ACTION_TAB_STEPS";
	public static final String TAB_BURN = "ACTION_TAB_BURN";
	public static final String TAB_SLEEP = "ACTION_TAB_SLEEP";

	private RadioGroup group_type;
	private TextView text_date;
	private TextView text_big_circle_value;
	private TextView text_big_circle_label;
	private ChartView chart;
	private LineValue linevalue;

	/**
	 * The day shown, at 00:00. The arrows change this calendar in place, one day at a time.
	 */
	private Calendar date = CalendarHelper.getToday();
	/**
	 * Indexed by hour 0 to 23 and replaced by each showHistory; onTouch and ChartView both read
	 * it.
	 */
	private double[] values = new double[24];

	/**
	 * Every settings page's title logo leads back to the Progress tab through MainActivity.
	 */
	public static void actionClickLogo(Activity activity) {
		Intent intent = new Intent("ACTION_SHOW_PROGRESS");
		activity.sendBroadcast(intent);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				actionClickLogo(getActivity());
				break;
			case R.id.button_date_left:
				date.add(Calendar.DAY_OF_MONTH, -1);
				showHistory();
				break;
			case R.id.button_date_right:
				date.add(Calendar.DAY_OF_MONTH, 1);
				showHistory();
				break;
			}
		}
	};

	private View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The slots are those LineValue assumes: 80 px left, 20 px right, 24 slots.
			int w = (v.getWidth() - 80 - 20) / 24;
			// With a width of 1060, w is (1060 - 100) / 24 = 40, and x = 200 gives floor(120 / 40)
			// = hour 3.
			int hour = (int) Math.floor((event.getX() - 80) / w);
			if (hour >= 0 && hour < 24) {
				// The marker stands at the middle of the slot: 80 + 3 * 40 + 20 = 220 for hour 3.
				linevalue.setDrawData(80 + hour * w + w / 2f, new DecimalFormat("0.#").format(values[hour]),
						Global.ARRAY_HOUR_23[hour] + ":00");
			}
			// Returning true takes the down event, so the move events follow and the marker tracks
			// the finger.
			return true;
		}
	};

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A tab chosen on the Progress tab opens on today.
			if (action.equals(TAB_STEPS)) {
				date = CalendarHelper.getToday();
				group_type.check(R.id.button_step);
			} else if (action.equals(TAB_BURN)) {
				date = CalendarHelper.getToday();
				group_type.check(R.id.button_burn);
			} else if (action.equals(TAB_SLEEP)) {
				date = CalendarHelper.getToday();
				group_type.check(R.id.button_sleep);
			}
			// check calls showHistory only when the checked button changes, so this call redraws
			// in every other case. ACTION_RECEIVE_HISTORY_DATA reaches only this line and keeps
			// the day shown.
			showHistory();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_activity, container, false);

		initUI(view);
		// The first day is drawn before the receiver is registered.
		showHistory();
		initBroadcastReceiver();

		// A tab chosen before this fragment existed was sent before it listened: MainActivity
		// sends it again on this.
		getActivity().sendBroadcast(new Intent("ACTION_SHOW_ACTIVITY_FINISH"));

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView; a new view registers again.
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}

	private void initBroadcastReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction(TAB_STEPS);
		f.addAction(TAB_BURN);
		f.addAction(TAB_SLEEP);
		f.addAction("ACTION_RECEIVE_HISTORY_DATA");
		// Not exported: only this app's broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(myBroadcastReceiver, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(myBroadcastReceiver, f);
		}
	}

	private void initUI(View view) {
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.button_date_left).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.button_date_right).setOnClickListener(myOnClickListener);

		group_type = (RadioGroup) view.findViewById(R.id.group_type);
		group_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showHistory();
			}
		});

		text_date = (TextView) view.findViewById(R.id.text_date);
		text_big_circle_value = (TextView) view.findViewById(R.id.text_big_circle_value);
		text_big_circle_label = (TextView) view.findViewById(R.id.text_big_circle_label);
		linevalue = (LineValue) view.findViewById(R.id.linevalue);

		// The chart lies under the LineValue, with the same size, so their slots match.
		chart = new ChartView(getActivity());
		chart.setOnTouchListener(myOnTouchListener);
		((FrameLayout) view.findViewById(R.id.layout_chart)).addView(chart, 0);
	}

	/**
	 * Reads the day's saved hours for the checked measure: steps, calories, or sleep grade (the
	 * day's total for sleep is its hours with a grade).
	 */
	private void showHistory() {
		int checkedId = group_type.getCheckedRadioButtonId();
		int profileID = BluetoothActivity.initProfileID(getActivity());
		List<HistoryHour> hours = DatabaseProvider.queryHistoryHourOfDay(getActivity(), profileID, date);

		// A new array, so hours with no saved row read 0.
		values = new double[24];
		double total = 0;
		for (HistoryHour hour : hours) {
			// Two rows for the same hour both add to the total, but only the later one is drawn.
			int i = hour.getDate().get(Calendar.HOUR_OF_DAY);
			if (checkedId == R.id.button_burn) {
				values[i] = hour.getBurn();
				total += values[i];
			} else if (checkedId == R.id.button_sleep) {
				values[i] = hour.getSleepGrade();
				// For sleep, each graded hour counts as one hour: 7 graded hours give a total of
				// 7.
				total += values[i] > 0 ? 1 : 0;
			} else {
				values[i] = hour.getStep();
				total += values[i];
			}
		}

		text_date.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date.getTime()));
		text_big_circle_value.setText(Global.df_1_1.format(total));
		text_big_circle_label.setText(checkedId == R.id.button_burn ? R.string.kcals
				: checkedId == R.id.button_sleep ? R.string.hours : R.string.steps);
		// The marker belonged to the values shown before.
		linevalue.setDrawData(0, "0", "");
		// The chart draws from values, so it is redrawn after they change.
		chart.invalidate();
	}

	/**
	 * A bar for each of the 24 hours, scaled to the day's highest hour, on a base line at four
	 * fifths of the height (where LineValue's line ends), with every sixth hour written below.
	 */
	private class ChartView extends View {

		public ChartView(Context context) {
			super(context);
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The same slots as onTouch and LineValue.
			int w = (getWidth() - 80 - 20) / 24;
			// At a height of 500, the base line lies at y 400.
			int base = getHeight() - getHeight() / 5;
			double max = 0;
			for (double value : values) {
				max = Math.max(max, value);
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);// 消除锯齿
			paint.setColor(Color.GRAY);
			canvas.drawLine(80, base, 80 + 24 * w, base, paint);
			paint.setTextSize(LineValue.TEXT_SIZE);
			paint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < 24; i++) {
				// Labels fall under hours 0, 6, 12 and 18.
				if (i % 6 == 0) {
					paint.setColor(Color.GRAY);
					canvas.drawText(Global.ARRAY_HOUR_23[i] + ":00", 80 + i * w + w / 2f,
							base + LineValue.TEXT_SIZE + 4, paint);
				}
				// Only positive values get a bar, so max is above 0 whenever the division below
				// runs.
				if (values[i] > 0) {
					paint.setColor(0xFF1565C0);
					// The day's highest hour reaches y 70. With the base at 400, half of it tops
					// out at 400 - 330 / 2 = 235. One pixel is left free on each side between
					// bars.
					canvas.drawRect(80 + i * w + 1, (float) (base - (base - 70) * values[i] / max),
							80 + (i + 1) * w - 1, base, paint);
				}
			}
		}
	}
}
