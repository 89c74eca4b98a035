/*
 * Runs the settings screen that binds to MaxBLEService, connects the phone to a band, pulls its
 * hourly activity records and opens the settings sub-screens. Turning the switch on leads to a
 * one-second scan, after which connectToBLEDevice picks the stored address or the strongest device
 * found and connects. From then on each step is started by a broadcast that myBLEBroadcastReceiver
 * handles: notify set-up, date and time write, record count, record replies, and a save through
 * MyAsyncTask. State is shared through fields such as mService, deviceMap, historyHourList and the
 * counters, and through the "KEY_WRISTBAND" preferences. Timer threads report back through
 * myHandler, and isHidden and isReceiverRegistered keep the receiver from being registered twice.
 */
package com.selmemex.max.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.camera.CameraActivity;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.settings.SettingsAboutUsFragment;
import com.selmemex.max.main.settings.SettingsAlarmFragment;
import com.selmemex.max.main.settings.SettingsGoalFragment;
import com.selmemex.max.main.settings.SettingsLostModeFragment;
import com.selmemex.max.main.settings.SettingsProfileFragment;
import com.selmemex.max.main.settings.SettingsRemindFunctionFragment;
import com.selmemex.max.main.settings.SettingsReminderFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.splash.MyAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("HandlerLeak")
public class SettingsFragment extends Fragment {

    /**
     * Static so that the static helpers below can log under the same tag.
     */
    private static String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, so it stays null until
     * the asynchronous bind completes. The click handlers check for null, while beginScanDevice,
     * the switch-off branch and the timer tasks call it directly and assume the bind has finished.
     */
    private MaxBLEService mService = null;
    private BluetoothAdapter mBtAdapter = null;

    /**
     * Static and public, reassigned by initUI each time the view is created; it shows the stored
     * zoon string.
     */
    public static TextView text_device_id;
    private ImageView image_unbound;
    private ToggleButton button_bluetooth_switch;

    /**
     * The host activity must implement this; onAttach casts to it, and the button_sync_35mm click
     * calls onAudioSyn.
     */
    public interface AudioSyncListener {
        public void onAudioSyn();
    }

    private AudioSyncListener mCallback;

    /**
     * Both progress dialogs are created on first use by the show methods and reused after that;
     * onDestroyView dismisses them.
     */
    private ProgressDialog dialog_connecting;
    private ProgressDialog dialog_sync;

    /**
     * Filled lazily by hideSettingFragment, so each action method calls that first and only then
     * passes fMgr to MainActivity.addFragment.
     */
    private FragmentManager fMgr;
    /**
     * One-shot timer that ends the scan after one second and starts the connection; a new scan
     * cancels the old one.
     */
    private Timer timer_stop_scan;
    /**
     * Re-armed by each record reply; message 14 and onDestroyView cancel it.
     */
    private Timer timer_sync_timeout;
    /**
     * Stays -1 until ACTION_GATT_CONNECTED sets it; message 14 passes it to the save task.
     */
    private int profileID = -1;

    /**
     * True while hidden as a tab, when the receiver has already been unregistered, so
     * onDestroyView and the camera click skip unregistering.
     */
    private boolean isHidden = false;
    private boolean isReceiverRegistered = false;

    /**
     * Maps address to the latest RSSI seen in the current scan. The receiver writes it on the main
     * thread while the stop-scan timer thread reads it in connectToBLEDevice, hence the concurrent
     * map.
     */
    private Map<String, Integer> deviceMap = new ConcurrentHashMap<String, Integer>();

    /**
     * Parsed hourly records gathered across all replies of one sync; cleared when a new count
     * arrives and on timeout.
     */
    private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();

    private int count = 0;
    private int sn = 0;
    /**
     * Replies still awaited. It starts at count * 4 (count 3 gives 12), each
     * ACTION_RETURN_ACTIVITY lowers it by one, and zero triggers message 14.
     */
    private int total_count = 0;

    /**
     * Handler() binds to the looper of the thread that creates the fragment, so the timer threads
     * can post here and the UI work runs on that thread. Messages: 11 no matching device found, 12
     * stored device not seen, 13 a new device was bound, 14 all records received, 15 sync timed
     * out.
     */
    private Handler myHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Unchecking the switch runs myOnCheckedChangeListener, which stops the scan and
                // disconnects the service.
                case 11:
                    Toast.makeText(getActivity(),  getActivity().getString(R.string.Do_not_find_any_device), Toast.LENGTH_SHORT).show();
                    DialogHelper.hideDialog(dialog_connecting);
                    button_bluetooth_switch.setChecked(false);
                    break;
                case 12:
                    Toast.makeText(getActivity(), getActivity().getString(R.string.Do_not_find_bounded_device), Toast.LENGTH_SHORT).show();
                    DialogHelper.hideDialog(dialog_connecting);
                    button_bluetooth_switch.setChecked(false);
                    break;
                case 13:
                    // Sent by connectToBLEDevice right after it stores the nearest device's
                    // address as bound.
                    image_unbound.setImageResource(R.drawable.image_bound);
                    break;
                case 14:
                    // Cancelling here stops the pending 3-second retry and 6-second timeout from
                    // firing after a complete sync.
                    if (timer_sync_timeout != null) {
                       timer_sync_timeout.cancel();
                    }
                    // Mode 2 of the task gets the collected records, the profile ID and the sync
                    // dialog; mode 1 is started in receiveActivityCount.
                    MyAsyncTask myAsyncTask = new MyAsyncTask(getActivity(), historyHourList, profileID, dialog_sync, 2);
                    myAsyncTask.execute(null,null,null);
                    break;
                case 15:
                    // Partial records are dropped so that the next sync does not mix old and new
                    // data.
                    historyHourList.clear();
                    DialogHelper.hideDialog(dialog_sync);
                    Toast.makeText(getActivity(), getString(R.string.sync_timeout), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        };
    };

    /**
     * Each clickable view set up in initUI is routed here by its id.
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_title_logo:
                    ActivityFragment.actionClickLogo(getActivity());
                    break;

                case R.id.layout_profile:
                    actionClickProfile();
                    break;

                case R.id.layout_goal:
                    actionClickGoal();
                    break;

                case R.id.layout_reminder:
                    actionClickReminder();
                    break;

                case R.id.layout_alarm:
                    actionClickAlarm();
                    break;

                case R.id.layout_camera:
                    actionClickRemoteCamera();
                    break;

                case R.id.layout_remind_function:
                    actionClickRemindFunction();
                    break;

                case R.id.layout_lost_mode:
                    actionClickLostMode();
                    break;

                case R.id.layout_about_us:
                    actionClickAboutUs();
                    break;

                case R.id.image_unbound:
                	// The unbind dialog only opens when an address is stored.
                	String deviceAddress = getBoundDeviceAddress(getActivity());
                	if (deviceAddress != null) {
                		showUnboundDialog(getActivity());
                	}
                	break;

                case R.id.button_sync:
                    // The whole sync starts with the date and time write; everything after it is
                    // driven by broadcasts.
                    beginSync_write_date_time(mService);
                    break;

                case R.id.button_sync_35mm:
                    mCallback.onAudioSyn();
                    break;

                default:
                    break;
            }
        }
    };

    private SharedPreferences mPrefs = null;
    /**
     * initUI has to run before initServiceConnection, because onServiceConnected sets
     * button_bluetooth_switch and would fail on a null field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        if (mService == null) {
            System.out.println("a service is null");
        } else {
            System.out.println("a service is not null");
        }

        initUI(view);

        if (mService == null) {
            System.out.println("service is null");
        } else {
            System.out.println("service is not null");
        }

        // Binding is asynchronous, so mService is still null when this method returns.
        initServiceConnection();            // bind ble serivce

        return view;
    }

    /**
     * Tabs are switched by hiding and showing fragments, so the receiver is dropped while hidden
     * and registered again when shown, with isReceiverRegistered kept in step for onStart.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG, "hidden " + hidden);
        if (hidden) {
            getActivity().unregisterReceiver(myBLEBroadcastReceiver);
            isReceiverRegistered = false;
            isHidden = true;

        } else if (!hidden) {

            initBroadcastReceiver();
            isHidden = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered here once the view exists, and again when the fragment comes
        // back from the camera screen, which unregisters it (onHiddenChanged does so for tabs).
        // Back from the background it is still registered, and is not registered twice.
        if (!isHidden && !isReceiverRegistered) {
            initBroadcastReceiver();
        }
    }

    /**
     * The bound icon and zoon are read from SharedPreferences on each resume, so the view matches
     * the stored values when the user returns to it.
     */
    @Override
    public void onResume() {
        super.onResume();

        String addressBounded = getBoundDeviceAddress(getActivity());
        if (addressBounded == null) {
            image_unbound.setImageResource(R.drawable.image_unbound);
        } else {
            image_unbound.setImageResource(R.drawable.image_bound);
        }
        String zoon = getDeviceZoon(getActivity());

        // With no stored zoon the text keeps whatever it showed before.
        if (zoon != null) {
            text_device_id.setText(zoon);
        }

    }

    /**
     * Leaving the view stops any scan, disconnects the band and unbinds the service; both timers
     * are cancelled so that their tasks cannot use the service afterwards.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mService != null) {
            mService.scan(false);
            mService.disconnect();
        }
        getActivity().unbindService(myServiceConnection);
        if (!isHidden) {
            getActivity().unregisterReceiver(myBLEBroadcastReceiver);
            isReceiverRegistered = false;
        }
        if (timer_stop_scan != null) {
            timer_stop_scan.cancel();
        }
        if (timer_sync_timeout != null) {
            timer_sync_timeout.cancel();
        }

        DialogHelper.dismissDialog(dialog_connecting);
        DialogHelper.dismissDialog(dialog_sync);
    }

    /**
     * Throws at attach time when the host activity does not implement AudioSyncListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (AudioSyncListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnUpdateListener");
        }
    }


    private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
        // Handles every step of connecting and syncing; the actions match the filter built in
        // initBroadcastReceiver.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED")) {
                // The profile ID is read at connect time so that a later save can use it.
                profileID = BluetoothActivity.initProfileID(getActivity());
                DialogHelper.hideDialog(dialog_connecting);
            } else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
                DialogHelper.hideDialog(dialog_connecting);
                button_bluetooth_switch.setChecked(false);

                Toast.makeText(getActivity(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();

            } else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                // On disconnect, history dated after the current moment is deleted and listeners
                // are told, the sync dialog closes, and the switch is reset, which also runs
                // scan(false) and disconnect through the switch listener.
                DatabaseProvider.deleteHistoryAfterNow(getActivity(), Calendar.getInstance());
                BluetoothActivity.sendHistoryDataChangeBroadcast(getActivity());
                DialogHelper.hideDialog(dialog_sync);
                button_bluetooth_switch.setChecked(false);
            } else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND")) {
                Bundle data = intent.getExtras();
                // The device and RSSI travel in the extras; findADevice keeps only devices whose
                // names match.
                BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                int rssi = data.getInt(BluetoothDevice.EXTRA_RSSI);
                findADevice(deviceMap, device, rssi);

            } else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
            	// Notifications are turned on first; the WRITE_DESCRIPTOR case below then asks the
            	// band for its zoon only when none is stored yet.
            	beginSync_notify(mService);
            } else if (action.equals("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR")) {
                String deviceID = getDeviceZoon(getActivity());
                if (deviceID == null) {
                    mService.write_beacon_zoon();
                }
            } else if (action.equals("ACTION_WRITE_DATE_TIME_SUCCESS")) {

                // A successful time write moves on to asking for the record count, which comes
                // back as ACTION_RETURN_ACTIVITY_COUNT.
                mService.get_activity_count();
            } else if (action.equals("ACTION_RETURN_ACTIVITY_COUNT")){
                // Every reply carries its payload under this same extra key.
                byte[] value = intent.getByteArrayExtra("com.selmemex.max.le.UPADTEDATA");
                receiveActivityCount(value);
            } else if (action.equals("ACTION_RETURN_ACTIVITY")) {
                System.out.println("received activity broadcast");
                byte[] value = intent.getByteArrayExtra("com.selmemex.max.le.UPADTEDATA");
                receiveActivity(value);
            } else if (action.equals("ACTION_RETURN_PRESS_KEY")) {
                // key presses are not handled here
            } else if (action.equals("ACTION_RETURN_BEACON_ZOON")) {
                byte[] value = intent.getByteArrayExtra("com.selmemex.max.le.UPADTEDATA");
                receiveBeaconZoon(value);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.i(TAG, "bluetooth state change");
                // A missing extra counts as STATE_OFF.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) {
                    Log.i(TAG, "bluetooth enable");
                    // Bluetooth coming on after the switch called enable() continues the connect
                    // flow that the switch started; with the switch off nothing starts.
                    if (button_bluetooth_switch.isChecked()) {
                        beginScanDevice();
                    }

                } else if (state == BluetoothAdapter.STATE_OFF) {
                    Log.i(TAG, "bluetooth disable");
                }
            }
        }
    };

    /**
     * Starts the record phase from the count reply: it stores count and sn, resets the list,
     * starts mode 1 of the task with the service and count, and arms the timeout.
     */
    private void receiveActivityCount(byte[] value) {
        count = ParserHelper.parseActivityCount(value);
        sn = ParserHelper.parseActivitySn(value);
        // For example, a count of 5 means 20 replies are awaited.
        total_count = count * 4;
        historyHourList.clear();
        System.out.println("start request activity");
        MyAsyncTask myAsyncTask = new MyAsyncTask(getActivity(), mService, count, 1);
        myAsyncTask.execute(null, null, null);
        // With no records there is no reply to wait for, so the sync ends here; otherwise the
        // timeout waits for the first reply.
        if (total_count == 0) {
            myHandler.sendEmptyMessage(14);
        } else {
            checkIsBLESyncTimeout();
        }
    }

    /**
     * Handles one record reply: parsed entries are added, and the reply counts even when parsing
     * yields null. Because this runs on the main thread, message 14 is handled only after this
     * method returns, so it cancels the timer armed just below. A surplus reply takes total_count
     * below zero, after which only the timeout path ends the sync.
     */
    private void receiveActivity(byte[] value) {

        List<HistoryHour> historyList = ParserHelper.parseActivity(value);
        if (historyList != null) {
            historyHourList.addAll(historyList);
        }

        Log.i(TAG, "receiveActivity return");
        total_count--;
        Log.i("request_activity_by_sn", "remain count:" + total_count);
        if (total_count == 0) {
            myHandler.sendEmptyMessage(14);
        }
        checkIsBLESyncTimeout();
    }

    /**
     * Stores the band's zoon under KEY_DEVICE_ID and shows it at once.
     */
    private void receiveBeaconZoon(byte[] value) {
        String zoon = ParserHelper.parseZoon(value);
        saveBoundDeviceZoon(getActivity(), zoon);
        text_device_id.setText(zoon);
    }

    /**
     * The parameter shadows the field; without a live connection only a toast is shown.
     */
    private void beginSync_notify(MaxBLEService mService) {
        if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
        	mService.set_notify_true();
        } else {
            Log.i(TAG, "not connected to your device");
            Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
        }
    }

    private void beginSync_write_date_time(MaxBLEService mService) {
        if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            // The dialog is shown before the write so that it is up while the replies come in;
            // message 15, a disconnect, or the save task started by message 14 takes it down.
            showSyncDialog();
            mService.set_date_time();
        } else {
            Log.i(TAG, "not connected to your device");
            Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
        }
    }

    // here is connecting start
    private void beginScanDevice() {


        // Scanning only starts when the service is not connected.
        // mService must not be null at this point.
        if (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            // deviceMap is cleared so that only devices seen in this scan window count.
            Log.i(getTag(), "no connected device, begin to scan");
            deviceMap.clear();
            mService.scan(true);
            showConnectingDialog();
            stopScanAndConnectToDevice();
        }
    }

    /**
     * Any earlier timer is cancelled so that two scans cannot both connect. After one second, on
     * the timer thread, the scan is stopped and connectToBLEDevice chooses a device from whatever
     * deviceMap holds by then; its result reaches the UI only through myHandler.
     */
    private void stopScanAndConnectToDevice() {
        if (timer_stop_scan != null) {
            timer_stop_scan.cancel();
        }
        timer_stop_scan = new Timer();
        timer_stop_scan.schedule(new TimerTask() {
            @Override
            public void run() {
                mService.scan(false);
                connectToBLEDevice(getActivity(), myHandler, deviceMap, mService);
            }
        },1000);
    }

    /**
     * When no reply arrives for 3 seconds, the records for the last sn are requested again as four
     * parts, using 18, 12, 6 and 0. total_count is set to 4 so that the four new replies can bring
     * it to zero. When these get no reply either, message 15 reports the timeout 3 seconds later.
     * Each reply restarts the timer, so only silences time out.
     */
    private void checkIsBLESyncTimeout() {
        // Cancelling the old timer discards both of its pending tasks. For example, a reply at 0 s
        // arms the retry at 3 s and the timeout at 6 s; a reply at 2 s moves them to 5 s and 8 s.
        if (timer_sync_timeout != null) {
            timer_sync_timeout.cancel();
        }
        timer_sync_timeout = new Timer();
        timer_sync_timeout.schedule(new TimerTask() {
            @Override
            public void run() {
                total_count = 4;
                mService.get_activity_by_sn(sn, 18);
                mService.get_activity_by_sn(sn, 12);
                mService.get_activity_by_sn(sn, 6);
                mService.get_activity_by_sn(sn, 0);
            }
        },3000);
        timer_sync_timeout.schedule(new TimerTask() {
            @Override
            public void run() {
                myHandler.sendEmptyMessage(15);
            }
        },6000);
    }

    /**
     * Devices are kept only when their name starts with Global.DEVICE_NAME; a device seen again
     * overwrites its earlier RSSI, so the map holds the latest reading for each address.
     */
    public static void findADevice(Map<String, Integer> deviceMap, BluetoothDevice device, int rssi) {
        String name = device.getName();
        String address = device.getAddress();
        if (device != null && name != null && address != null) {
            if (name.startsWith(Global.DEVICE_NAME)) {
                Log.i("find device", address + ", " + rssi);
                deviceMap.put(address, rssi);

            }
        }
    }

    /**
     * Does nothing when the service is null or already connected. With no stored address it
     * connects to the strongest device found and stores it as bound, or sends 11 when none was
     * found; with a stored address it connects only if that address was seen in this scan,
     * otherwise it sends 12. A null handler skips all reports, and the connect result comes back
     * later as GATT broadcasts.
     */
    public static void connectToBLEDevice(Context context, Handler myHandler, Map<String, Integer> deviceMap, MaxBLEService mService) {
        // connect to device
        if (mService != null && mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            String address = getBoundDeviceAddress(context);
            if (address == null) {
                // means this device is not bound at last time, connect to the nearest device
                String nearestDeviceAddress = getNearestDeviceAddress(deviceMap);
                if (nearestDeviceAddress != null) {
                    mService.scan(false);
                    Log.i(TAG, "connect to unbound device:" + nearestDeviceAddress);
                    mService.connect(nearestDeviceAddress, false);
                    // The address is stored as bound as soon as connect is requested, not when the
                    // connection succeeds.
                    saveBandAddress(context, nearestDeviceAddress);
                    if (myHandler != null) {
                        myHandler.sendEmptyMessage(13);
                    }
                } else  {
                    // did not find any device
                    if (myHandler != null) {
                        myHandler.sendEmptyMessage(11);
                    }
                }
            } else {

                // means this device is bound at last time, try to find it
                Integer rssiValue = deviceMap.get(address);
                // A stored address that was not seen in the scan is never replaced by another
                // device here.
                if (rssiValue == null) {         // did not find this bound device
                    if (myHandler != null) {
                        myHandler.sendEmptyMessage(12);
                    }
                } else {                    // find this bound device, connect it !
                    Log.i(TAG, "connect to bound device:" + address);
                    mService.scan(false);
                    mService.connect(address, false);
                }

            }
        }
    }


    /**
     * Address and zoon both live in the private "KEY_WRISTBAND" preferences; null means nothing is
     * stored, which is also the state after unbinding.
     */
    public static String getBoundDeviceAddress(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
        String address = mPrefs.getString("KEY_DEVICE_ADDRESS", null);
        return address;
    }

    public static String getDeviceZoon(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
        String zoon = mPrefs.getString("KEY_DEVICE_ID", null);
        return zoon;
    }

    /**
     * A null address passed to putString removes the key, which is how unBoundDevice clears it;
     * commit writes synchronously.
     */
    public static void saveBandAddress(Context context, String address) {
        SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("KEY_DEVICE_ADDRESS", address);
        edit.commit();
    }

    public static void saveBoundDeviceZoon(Context context, String zoon) {
        SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("KEY_DEVICE_ID", zoon);
        edit.commit();
    }

    /**
     * Clears only the address; the unbind dialog clears the zoon separately.
     */
    public static void unBoundDevice(Context context) {
        saveBandAddress(context, null);
    }

    /**
     * Returns the address with the highest RSSI, or null when the map is empty or null. The
     * starting value of -9999 is lower than any real RSSI, so any entry found will be chosen. When
     * two entries are equal, the first one the map returns wins.
     */
    public static String getNearestDeviceAddress(Map<String, Integer> deviceMap) {
        String address = null;
        if (deviceMap != null) {
            Set<String> keySet = deviceMap.keySet();
            int rssiMax = -9999;
            String addressMax = null;
            for (String mAddress : keySet) {
                Integer rssiValue = deviceMap.get(mAddress);
                if (rssiValue != null) {
                    if (rssiValue > rssiMax) {
                        rssiMax = rssiValue;
                        addressMax = mAddress;
                    }
                }
            }
            Log.i(TAG, "nearest address: " + addressMax);
            address = addressMax;
        }
        return address;

    }

    /**
     * Created once and reused. Pressing back while the service is bound unchecks the switch, which
     * stops the scan and disconnects through the switch listener. onKey returns false, so the
     * dialog still handles the key itself.
     */
    private void showConnectingDialog() {
        if (dialog_connecting == null) {
            dialog_connecting = DialogHelper.showProgressDialog(getActivity(), getString(R.string.bluetooth_connecting));
            dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mService != null) {
                            button_bluetooth_switch.setChecked(false);
                            Toast.makeText(getActivity(), getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return false;
                }
            });
            dialog_connecting.setCanceledOnTouchOutside(false);
            dialog_connecting.show();
        } else {
            dialog_connecting.show();
        }
    }

    /**
     * Works like the connecting dialog, except that back unchecks the switch without checking
     * mService, and so ends the sync by disconnecting.
     */
    private void showSyncDialog() {
        if (dialog_sync == null) {
            dialog_sync = DialogHelper.showProgressDialog(getActivity(), getString(R.string.synchronizing));
            dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        button_bluetooth_switch.setChecked(false);
                        Toast.makeText(getActivity(), getString(R.string.stop_synchronizing), Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
            dialog_sync.setCanceledOnTouchOutside(false);
            dialog_sync.show();
        } else {
            dialog_sync.show();
        }
    }

    /**
     * Confirming clears the stored address and zoon and resets the icon and text; an open
     * connection to the band stays up.
     */
    private void showUnboundDialog(final Context context) {
    	new AlertDialog.Builder(context).setTitle(R.string.Notice).setMessage(getString(R.string.notice_unbound))
        .setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	unBoundDevice(getActivity());
                saveBoundDeviceZoon(getActivity(), null);
                image_unbound.setImageResource(R.drawable.image_unbound);
                text_device_id.setText("");
                Toast.makeText(context, context.getString(R.string.Unbound_succeeded), Toast.LENGTH_SHORT).show();
            }
        })
        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Hides whatever fragment is registered under "FRAGMENT_SETTINGS" and sets fMgr for the
     * caller.
     */
    private void hideSettingFragment() {
        if (fMgr == null) {
            fMgr = getActivity().getFragmentManager();
        }
        Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");

        if (fragment_settings != null) {
            FragmentTransaction ft = fMgr.beginTransaction();
            ft.hide(fragment_settings);
            ft.commit();
        }
    }

    /**
     * Each sub-screen is added on top of the hidden settings screen and goes back through
     * actionBack.
     */
    private void actionClickProfile() {
        hideSettingFragment();

        Fragment fragment_profile = new SettingsProfileFragment();
        MainActivity.addFragment(fMgr, fragment_profile, "FRAGMENT_SETTINGS_PROFILE");
    }

    private void actionClickGoal() {
        hideSettingFragment();

        Fragment fragment_goal = new SettingsGoalFragment();
        MainActivity.addFragment(fMgr, fragment_goal, "FRAGMENT_SETTINGS_GOAL");
    }

    private void actionClickReminder() {
        hideSettingFragment();

        Fragment fragment_reminder = new SettingsReminderFragment();
        MainActivity.addFragment(fMgr, fragment_reminder, "FRAGMENT_SETTINGS_REMINDER");
    }

    private void actionClickAlarm() {
        hideSettingFragment();

        Fragment fragment_alarm = new SettingsAlarmFragment();
        MainActivity.addFragment(fMgr, fragment_alarm, "FRAGMENT_SETTINGS_ALARM");
    }

    private void actionClickAboutUs() {
        hideSettingFragment();

        Fragment fragment_about_us = new SettingsAboutUsFragment();
        MainActivity.addFragment(fMgr, fragment_about_us, "FRAGMENT_SETTINGS_ABOUT_US");
    }

    private void actionClickLostMode() {
        // Lost mode and the remote camera both need a live connection.
        if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            hideSettingFragment();

            Fragment fragment_lost_mode = new SettingsLostModeFragment();
            MainActivity.addFragment(fMgr, fragment_lost_mode, "FRAGMENT_SETTINGS_LOST_MODE");
        } else {
            Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Before the camera activity starts, the receiver is unregistered; since isReceiverRegistered
     * is then false, onStart registers it again on return.
     */
    private void actionClickRemoteCamera() {
        if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            if (!isHidden) {
                getActivity().unregisterReceiver(myBLEBroadcastReceiver);
                isReceiverRegistered = false;
            }
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            getActivity().startActivity(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
        }
    }

    private void actionClickRemindFunction() {
        hideSettingFragment();

        Fragment fragment_remind_function = new SettingsRemindFunctionFragment();
        MainActivity.addFragment(fMgr, fragment_remind_function, "FRAGMENT_SETTINGS_REMIND_FUNCTION");
    }

    /**
     * Called by sub-screens: it removes the sub-screen, then shows the existing settings fragment
     * or adds a new one under the tag when none is found.
     */
    public static void actionBack(Activity activity, Fragment fragment_remove) {
        FragmentManager fMgr = activity.getFragmentManager();

        MainActivity.removeFragment(fMgr, fragment_remove);

        Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");

        if (fragment_settings != null) {
            MainActivity.showFragment(fMgr, fragment_settings);
        } else {
            fragment_settings = new SettingsFragment();
            MainActivity.addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
        }
    }

    private ServiceConnection myServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

        // Changing the switch here runs the checked-change listener. Checking it leads to
        // beginScanDevice, which starts no scan while the service is already connected.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((MaxBLEService.LocalBinder) rawBinder).getService();
            Log.i(TAG, "connect state :" + mService.getConnectionState());
            if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                button_bluetooth_switch.setChecked(true);
            } else {
                button_bluetooth_switch.setChecked(false);
            }
        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; onDestroyView unbinds it.
     */
    private void initServiceConnection() {
        Intent bindIntent = new Intent(getActivity(), MaxBLEService.class);
        getActivity().bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
        intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND");
        intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR");
        intentFilter.addAction("com.selmemex.energi.bluetooth.le.ACTION_RECEIVE_DATA");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("ACTION_WRITE_DATE_TIME_SUCCESS");
        intentFilter.addAction("ACTION_RETURN_ACTIVITY_COUNT");
        intentFilter.addAction("ACTION_RETURN_ACTIVITY");
        intentFilter.addAction("ACTION_RETURN_PRESS_KEY");
        intentFilter.addAction("ACTION_RETURN_BEACON_ZOON");
        registerBLEReceiver(intentFilter);
    }

    /**
     * From Android 13 on the receiver is registered as not exported, so other apps cannot send it
     * these actions, while system broadcasts such as ACTION_STATE_CHANGED still arrive.
     */
    private void registerBLEReceiver(IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter);
        }
        // Setting the flag lets onStart skip a second registration.
        isReceiverRegistered = true;
    }

    /**
     * Wires every click target to myOnClickListener and keeps the views that other methods update
     * later.
     */
    private void initUI(View view) {
        ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
        image_logo.setOnClickListener(myOnClickListener);
        ImageView image_lost_mode = (ImageView) view.findViewById(R.id.image_lost_mode);
        image_lost_mode.setOnClickListener(myOnClickListener);

        image_unbound = (ImageView) view.findViewById(R.id.image_unbound);
        image_unbound.setOnClickListener(myOnClickListener);

        View view_profile = view.findViewById(R.id.layout_profile);
        view_profile.setOnClickListener(myOnClickListener);

        View view_goal = view.findViewById(R.id.layout_goal);
        view_goal.setOnClickListener(myOnClickListener);

        View view_reminder = view.findViewById(R.id.layout_reminder);
        view_reminder.setOnClickListener(myOnClickListener);

        View view_alarm = view.findViewById(R.id.layout_alarm);
        view_alarm.setOnClickListener(myOnClickListener);

        View view_about_us = view.findViewById(R.id.layout_about_us);
        view_about_us.setOnClickListener(myOnClickListener);

        View view_camera = view.findViewById(R.id.layout_camera);
        view_camera.setOnClickListener(myOnClickListener);

        View view_remind_function = view.findViewById(R.id.layout_remind_function);
        view_remind_function.setOnClickListener(myOnClickListener);

        View view_lost_mode = view.findViewById(R.id.layout_lost_mode);
        view_lost_mode.setOnClickListener(myOnClickListener);

        // The switch listener is attached here, so the later setChecked calls from the service
        // connection, handler, receiver and dialogs all run it.
        button_bluetooth_switch = (ToggleButton) view.findViewById(R.id.button_bluetooth_switch);
        button_bluetooth_switch.setOnCheckedChangeListener(myOnCheckedChangeListener);

        Button button_sync = (Button) view.findViewById(R.id.button_sync);
        button_sync.setOnClickListener(myOnClickListener);

        Button button_sync_35mm = (Button) view.findViewById(R.id.button_sync_35mm);
        button_sync_35mm.setOnClickListener(myOnClickListener);

        text_device_id = (TextView) view.findViewById(R.id.text_device_id);

    }

    // This is for click when we change the switch, we can choose to start/ stop bluetooth
    private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        // Runs for user taps and for programmatic setChecked calls alike. When Bluetooth is
        // already on, scanning starts at once; otherwise enable() is called, and the STATE_ON
        // broadcast starts the scan if the switch is still checked. Unchecking stops the scan and
        // disconnects, and assumes mService is bound.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mBtAdapter = BluetoothActivity.initBluetooth_auto(getActivity());
                if (mBtAdapter.isEnabled()) {
                    beginScanDevice();
                } else {
                    mBtAdapter.enable();
                }
            } else {
                mService.scan(false);
                mService.disconnect();
            }
        }

    };

}
