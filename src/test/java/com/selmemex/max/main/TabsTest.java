/*
 * Robolectric tests that seed the database with hourly records and goals, then check what
 * MainActivity's Progress and Activity tabs show and draw, and the back-key confirmation dialog.
 * The @Before method binds the BLE service and starts MainActivity. It then saves today's and
 * yesterday's hours through BluetoothActivity's save path and inserts a goal for profile 1.
 * Finally it broadcasts a data change, so the tabs reload before any test reads them. Every click
 * goes to a visible view and is followed by idling the main looper, so posted UI work has run
 * before the next assertion.
 */
package com.selmemex.max.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The Progress and Activity tabs, as a user sees them after a sync of known hours. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TabsTest {

	private Activity activity;
	/**
	 * JUnit builds a new instance for each test, so these days are computed again for each test.
	 */
	private final Calendar today = CalendarHelper.getToday();
	private final Calendar yesterday = CalendarHelper.getYesterday(today);

	/** Saves hours as the sync does: {hour, steps, sleep grade, calories}. */
	private void sync(Calendar day, int[]... rows) {
		List<HistoryHour> hours = new ArrayList<HistoryHour>();
		for (int[] row : rows) {
			HistoryHour hour = new HistoryHour();
			// Cloned so that each row gets its own Calendar; with a shared one, every HistoryHour
			// would end up holding the last row's hour.
			Calendar date = (Calendar) day.clone();
			date.set(Calendar.HOUR_OF_DAY, row[0]);
			hour.setDate(date);
			hour.setStep(row[1]);
			hour.setSleepGrade(row[2]);
			hour.setBurn(row[3]);
			hours.add(hour);
		}
		// The hours are stored under the ID returned by initProfileID, the profile the tabs read.
		BluetoothActivity.saveHistoryHour(activity, hours, BluetoothActivity.initProfileID(activity));
	}

	@Before
	public void startMain() {
		// MainActivity and the settings page bind the BLE service: Android would start it for them.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaxBLEService.class),
				Robolectric.setupService(MaxBLEService.class).onBind(new Intent()));
		// The activity must exist before sync, which uses it as the context for the database
		// writes.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Today's totals are 0+0+1200+350 = 1550 steps and 50+25 = 75 kcal. Two night hours carry
		// a sleep grade, and the tests expect a sleep value of 2 from them. Against the goals
		// below, 1550/2000 = 77.5 shows as 77%, 75/100 as 75% and 2/8 as 25%.
		sync(today, new int[] { 1, 0, 2, 0 }, new int[] { 2, 0, 3, 0 }, new int[] { 9, 1200, 0, 50 },
				new int[] { 14, 350, 0, 25 });
		// Yesterday's total of 600+420 = 1020 steps is read back after the date-left tap.
		sync(yesterday, new int[] { 8, 600, 0, 30 }, new int[] { 14, 420, 0, 21 });
		Goal goal = new Goal();
		goal.setStep(2000);
		goal.setBurn(100);
		goal.setSleep(8);
		DatabaseProvider.insertGoal(activity, 1, goal);
		// The broadcast makes the open tabs reload the data saved above; idle() lets the receivers
		// and redraws run.
		BluetoothActivity.sendHistoryDataChangeBroadcast(activity);
		idle();
	}

	private void idle() {
		// Advances the paused main looper by 100 ms, running every task due in that window,
		// including delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		// Searched from the content root because hidden pages keep views with the same id, and a
		// plain findViewById could return a hidden one.
		visible(activity.findViewById(android.R.id.content), id).performClick();
		idle();
	}

	/** The shown view with this id: every tab's page has a title logo. */
	private static View visible(View view, int id) {
		// A hidden view hides its whole subtree, so the search stops here. Otherwise it is
		// depth-first and returns the first visible match.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = visible(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** What a view draws, as the legacy canvas records it. */
	private static ShadowCanvas draw(View view) {
		// The view must already be laid out: createBitmap throws on a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	private void assertMeasure(int progress, int value, int label, String valueText, String labelText) {
		assertEquals(valueText, text(value));
		assertEquals(labelText, text(label));
		// The percent is the label's prefix, capped at 100. "77%" gives 277.2 degrees, while
		// "110%" gives a full 360. It is compared with the second arc the progress view records.
		int percent = Integer.parseInt(labelText.substring(0, labelText.indexOf('%')));
		assertEquals(360f * Math.min(percent, 100) / 100, draw(activity.findViewById(progress)).getDrawnArc(1).sweepAngle, 0.01);
	}

	@Test
	public void progressTabShowsTodayAgainstTheGoalsAndFollowsNewData() {
		assertMeasure(R.id.progress_step, R.id.text_value_steps, R.id.text_label_step_daily, "1550", "77% / 2000 steps");
		assertMeasure(R.id.progress_goal, R.id.text_value_burn, R.id.text_label_burn_daily, "75", "75% / 100 kcals");
		assertMeasure(R.id.progress_sleep, R.id.text_value_sleep, R.id.text_label_sleep_daily, "2", "25% / 8 hours");

		// A 15:00 hour of 650 steps brings today to 2200 steps, 110% of 2000.
		sync(today, new int[] { 15, 650, 0, 40 });
		BluetoothActivity.sendHistoryDataChangeBroadcast(activity);
		idle();
		assertMeasure(R.id.progress_step, R.id.text_value_steps, R.id.text_label_step_daily, "2200", "110% / 2000 steps");

		// The title logo of a settings page leads back here; the menu is not laid over this page.
		click(R.id.radio_settings);
		assertFalse(activity.getFragmentManager().findFragmentByTag("FRAGMENT_PROGRESS").isVisible());
		click(R.id.image_title_logo);
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_progress)).isChecked());
		assertTrue(activity.getFragmentManager().findFragmentByTag("FRAGMENT_PROGRESS").isVisible());
	}

	@Test
	public void activityTabShowsTheTappedMeasureHourByHour() {
		// Calories first: the tab is chosen before the Activity page exists.
		click(R.id.layout_one_circle);
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_activity)).isChecked());
		// The circle tapped is the calories one, so the Activity page opens with the burn type
		// checked and today's 75 kcal.
		assertEquals(R.id.button_burn, ((RadioGroup) activity.findViewById(R.id.group_type)).getCheckedRadioButtonId());
		assertEquals("75", text(R.id.text_big_circle_value));

		click(R.id.image_title_logo);
		// Back on Progress, the big circle opens the Activity page on steps for today.
		click(R.id.layout_circle_big);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		assertEquals(format.format(today.getTime()), text(R.id.text_date));
		assertEquals("1550", text(R.id.text_big_circle_value));
		assertEquals("steps", text(R.id.text_big_circle_label));

		// One day back shows yesterday's 1020 steps.
		click(R.id.button_date_left);
		assertEquals(format.format(yesterday.getTime()), text(R.id.text_date));
		assertEquals("1020", text(R.id.text_big_circle_value));

		// The user touches the middle of the 14:00 slot.
		View chart = activity.findViewById(R.id.layout_chart);
		// The test takes the chart as 80 px of left margin and 100 px of margins in total, split
		// into 24 hour slots with integer division. For a width of 580, that is 480/24 = 20 px per
		// slot, so x = 80 + 20 × 14.5 = 370.
		float x = 80 + (chart.getWidth() - 100) / 24 * 14.5f;
		long now = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, chart.getHeight() / 2, 0));
		ShadowCanvas drawn = draw(activity.findViewById(R.id.linevalue));
		// The first text drawn is yesterday's 14:00 value and the second its hour, placed within 1
		// px of the touch.
		assertEquals("420", drawn.getDrawnTextEvent(0).text);
		assertEquals("14:00", drawn.getDrawnTextEvent(1).text);
		assertEquals(x, drawn.getDrawnTextEvent(0).x, 1);
	}

	@Test
	public void backAsksFirstOnTheMainAndFirstRunScreens() {
		// The same back-key check runs on MainActivity and on the first-run BluetoothActivity.
		for (Activity screen : new Activity[] { activity, Robolectric.buildActivity(BluetoothActivity.class).setup().get() }) {
			// A full key press, down then up, is sent. The screen must still be open with the
			// dialog showing until the negative button is pressed.
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertFalse(screen.isFinishing());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			assertTrue(screen.isFinishing());
		}
	}
}
