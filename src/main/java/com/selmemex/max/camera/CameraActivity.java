/*
 * Shows a live camera preview and takes a photo when a BLE band reports a key press. onCreate
 * binds MaxBLEService and registers a receiver; once bound, the activity either scans with a
 * connecting dialog or, if already linked, sends write_camera(0) to enter remote-camera mode.
 * Broadcasts then drive the flow: found devices go to connectToBLEDevice, discovered services
 * enable notifications, a descriptor write sends write_camera(0), and 20-byte data packets reach
 * handleDataReceive. The surface callbacks open and release the shared camera field, and captured
 * JPEGs are decoded, inserted into MediaStore and scanned into the gallery.
 */
package com.selmemex.max.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;

import java.io.IOException;
import java.util.Calendar;

public class CameraActivity extends Activity
{

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	
	/**
	 * Opened in surfaceCreated and released and nulled in surfaceDestroyed or on a preview error;
	 * surfaceChanged and takePicture do nothing while it is null.
	 */
	private Camera camera;

	/**
	 * Null until onServiceConnected runs and set back to null by onServiceDisconnected.
	 */
	private MaxBLEService mService = null;
	/**
	 * Both dialogs are created on first use and then reused by the show methods.
	 */
	private ProgressDialog dialog_connecting;
	private ProgressDialog dialog_open_camera;

	private String TAG = "CameraActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		initUI();
		
		BluetoothActivity.initBluetooth_auto(this);
		// The bind and the receiver registration are undone in onDestroy, so each pair must stay
		// together.
		initServiceConnection();
		initBroadcastReceiver();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mService != null)
		{
			// Scanning is stopped before the unbind below, while the service reference is still
			// usable.
			mService.scan(false);
		}
		unbindService(myServiceConnection);
		unregisterReceiver(myBLEBroadcastReceiver);
	}
	
	@Override
	public void onBackPressed()
	{
		// When the service is not bound, the band is not told to leave the mode.
		if (mService != null)
		{
			// 退出遥控拍照模式
			mService.write_camera(1);
		}
		super.onBackPressed();
	}

	/**
	 * 创建SurfaceHolder.Callback，监听surface的状态
	 */
	private SurfaceHolder.Callback mySurfaceHolderCallback = new SurfaceHolder.Callback()
	{

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// The camera may already be null if opening or the first setPreviewDisplay failed.
			if (camera == null)
			{
				return;
			}
			camera.stopPreview();
			camera.release(); // 释放照相机
			camera = null;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			camera = Camera.open(); // 开启相机
			System.out.println("摄像头open完成");
			try
			{
				camera.setPreviewDisplay(holder); // 通过surfaceview显示取景画面
				
			} catch (IOException e)
			{
				// Releasing and nulling here makes surfaceChanged and surfaceDestroyed skip the
				// camera.
				camera.release();
				camera = null;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			if (camera == null)
			{
				return;
			}
			// 设置摄像头参数
			Camera.Parameters params = camera.getParameters();
			// 设置连续自动获取焦点
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			// 设置预览的图像格式
			params.setPreviewFormat(ImageFormat.NV21);
			// 设置拍照后存储的图片格式
			params.setPictureFormat(ImageFormat.JPEG);
			
			// Any orientation other than landscape is treated as portrait.
			if (CameraActivity.this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		     {
		        //如果是竖屏
		        params.set("orientation", "portrait");
		     } else
		     {
		        // 如果是横屏
		        params.set("orientation", "landscape");
		     }
			// 设置当前的参数
			camera.setParameters(params);
			// On failure the camera is released and startPreview is skipped.
			try
			{
				camera.setPreviewDisplay(holder);
			} catch (IOException e)
			{
				camera.release();
				camera = null;
				return;
			}
			// 打开预览
			camera.startPreview();
			// 取消自动对焦
			camera.cancelAutoFocus();
		}

	};
	
	/** 拍照的回调函数 */
	private Camera.PictureCallback myPictureCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			// takePicture stops the preview, and the catch keeps a save error from blocking the
			// preview restart below.
			try
			{
				// The title is the current time in milliseconds as decimal digits, so two shots in
				// the same millisecond share a title.
				String name = "" + Calendar.getInstance().getTimeInMillis();
				savePicture(data, null, name);
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// 重新预览
			camera.startPreview();
			// 取消自动对焦
			camera.cancelAutoFocus();
		}
	};
	
	/** 快门按下的回调函数 */
	private Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback()
	{
		@Override
		public void onShutter()
		{
		}
	};
	
		
	
	/**
	 * Each action is compared as an exact string, so any action handled here must also be added to
	 * the filter in initBroadcastReceiver.
	 */
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver()
	{

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED"))
			{
				DialogHelper.dismissDialog(dialog_connecting);
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL"))
			{
				DialogHelper.dismissDialog(dialog_connecting);
				Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED"))
			{
				// A disconnect dismisses only the open-camera dialog, not the connecting dialog.
				DialogHelper.dismissDialog(dialog_open_camera);
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND"))
			{
				BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				// connectToBLEDevice does nothing while mService is null.
				connectToBLEDevice(getApplicationContext(), device, mService);
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"))
			{
				// The dialog shown here is dismissed when the 208 reply arrives in
				// handleDataReceive.
				showOpenCameraModeDialog();
				mService.set_notify_true();
			} else if (action.equals("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR"))
			{
				// 进入遥控拍照模式
				mService.write_camera(0);
			} else if (action.equals("com.selmemex.energi.bluetooth.le.ACTION_RECEIVE_DATA"))
			{
				byte[] value = intent.getByteArrayExtra("com.selmemex.max.le.UPADTEDATA");
				handleDataReceive(value);
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				Log.i(TAG, "bluetooth state change");
				// A missing extra is read as STATE_OFF, which only logs.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON)
				{
					Log.i(TAG, "bluetooth enable");
					// Once Bluetooth is back on, scanning restarts if no device is connected.
					beginScanDevice();
				} else if (state == BluetoothAdapter.STATE_OFF)
				{
					Log.i(TAG, "bluetooth disable");
				}
			}
		}
	};

	private ServiceConnection myServiceConnection = new ServiceConnection()
	{

		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = ((MaxBLEService.LocalBinder) service).getService();
			if (mService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED)
			{
				beginScanDevice();
			} else
			{
				Log.i(TAG, "had connected to device"); 
				showOpenCameraModeDialog();
				// With a link already present the scan is skipped and the same mode write as the
				// WRITE_DESCRIPTOR branch is sent at once.
				mService.write_camera(0);
			}

		}
	};

	/**
	 * Connects only when the service exists, is neither connected nor connecting, and the device
	 * name starts with Global.DEVICE_NAME. It is static, so the context and service are passed in.
	 */
	public static void connectToBLEDevice(Context context, BluetoothDevice device, MaxBLEService mService)
	{
		if (mService != null
				&& (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED && mService
						.getConnectionState() != BluetoothProfile.STATE_CONNECTING)) {
			if (device != null) {
				if (device.getName() != null && device.getName().startsWith(Global.DEVICE_NAME)) {
					String address = SettingsFragment.getBoundDeviceAddress(context);
					// The first matching device seen while no address is saved becomes the bound
					// device; afterwards only that address is connected to.
					if (address == null) {// 绑定设备地址为空，说明是新设备，用户第一次连接
						mService.scan(false);
						// 连接设备
						mService.connect(device.getAddress(), false);
						// 保存MAX地址
						SettingsFragment.saveBandAddress(context, device.getAddress());
					} else {
						// 如果是已经绑定过的设备
						if (address.equals(device.getAddress())) {
							// found device same as remember device
							// stop scan and connect, or else no action
							mService.scan(false);
							// 连接设备
							mService.connect(device.getAddress(), false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Debounce state for key presses, in milliseconds from System.currentTimeMillis.
	 */
	long press_time = 0;
	long last_press_time = 0;
	private void handleDataReceive(byte[] value)
	{
		// Packets of any other length are ignored without a log.
		if (value != null && value.length == 20)
		{
			int title = BluetoothActivity.getByteValue(value[0]);
			System.out.println("title value: 0x"+Integer.toHexString(title));
			
			// Only 208 (0xD0) and 209 (0xD1) are handled; other titles fall through silently.
			switch (title)
			{
			case 208: // 设置屏幕的回复
			{
				Log.i(TAG, "receive write set screen back");
				// The status passed on is byte 2 of the reply.
				BluetoothActivity.isWriteSuccess(getApplicationContext(), TAG, title,
						value[2]);
				DialogHelper.dismissDialog(dialog_open_camera);
			}
				break;
			case 209: // 按键的回复
			{
				Log.i(TAG, "receive press key back");
				// Byte 2 carries the key code, and only code 1 triggers a photo.
				int key = BluetoothActivity.getByteValue(value[2]);
				if (key == 1)
				{
					press_time = System.currentTimeMillis();
					// Example: presses at 0, 1000 and 2300 ms give gaps of 1000 (rejected) and
					// 1300 (photo). last_press_time is updated even on a rejected press, so
					// presses kept under 1200 ms apart keep being rejected. The first press always
					// passes because last_press_time starts at 0.
					if ((press_time - last_press_time) > 1200L)
					{
						takePicture();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.too_frequently), Toast.LENGTH_SHORT).show();
					}
					last_press_time = press_time;
				}
			}
				break;
			}
		}
	}
	
	private void takePicture(){
		if (camera != null)
		{
			// The raw callback is null, so only the JPEG callback receives data.
			camera.takePicture(myShutterCallback, null, myPictureCallback);
		}
	}
	
	/** 保存图片 */
	private void savePicture(byte[] data, String directory, String name)
	{
		// Decodes the JPEG, inserts it into MediaStore, queries the DATA column of the new row for
		// its file path, then scans that path. A null bitmap skips all of it.
		Bitmap bmp = getBitmap(data);
		if(bmp != null){
			try
	        {  
	            final ContentResolver cr = getContentResolver();  
	            final String url = MediaStore.Images.Media.insertImage(cr, bmp, name, "");  
	            //extract file path
	            Uri uri = Uri.parse(url);
	            String[] proj = {MediaStore.Images.Media.DATA};  
	            // The inserted row is queried so the media scanner gets a real file path instead
	            // of the content URI.
	            Cursor cursor = getContentResolver().query(uri, proj, null, null, null); 
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            cursor.moveToFirst();
	            String img_path = cursor.getString(column_index);
	            System.out.println("img_path = "+img_path);
	            
	            //refresh Gallery
				MediaScannerConnection.scanFile(this, new String[]{img_path}, null, null);

				//clear bitmap
				bmp.recycle(); 
		        System.gc();
		        
		        cursor.close();
				
				Log.i(TAG,"保存图片成功， "+ url);
	        }  
	        catch(Exception e)  
	        {  
	            e.printStackTrace();  
	        }  
		}
	}
	
	/* 将字节数据解码为bitmap */
	private Bitmap getBitmap(byte[] data)
	{
		// Returns null when BitmapFactory cannot decode the data or memory runs out, which makes
		// savePicture skip saving.
		Bitmap bitmap = null;
		
		try
		{
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			
		} catch (OutOfMemoryError e)
		{
			Log.i(TAG, e.toString());
		}
		
		return bitmap;
	}

	private void beginScanDevice()
	{
		if (mService == null)
		{
			return;
		}
		// Connecting and disconnecting states fall through both branches and do nothing.
		int connectState = mService.getConnectionState();
		if (connectState == BluetoothProfile.STATE_CONNECTED)
		{
			Log.i(TAG, "connected to device, begin to sync");
		} else if (connectState == BluetoothProfile.STATE_DISCONNECTED)
		{
			Log.i(TAG, "no connected device, begin to scan");
			mService.scan(true);
			showConnectingDialog();
		}
	}

	private void showConnectingDialog()
	{
		// The dialog is built once and shown again on later calls.
		if (dialog_connecting == null)
		{
			dialog_connecting = DialogHelper.showProgressDialog(CameraActivity.this,
					getString(R.string.bluetooth_connecting));
			dialog_connecting.show();
		} else
		{
			dialog_connecting.show();
		}
	}

	private void showOpenCameraModeDialog()
	{
		if (dialog_open_camera == null)
		{
			dialog_open_camera = DialogHelper.showProgressDialog(CameraActivity.this,
					getString(R.string.opening_remote_camera));
			dialog_open_camera.show();
		} else
		{
			dialog_open_camera.show();
		}
	}
	
	private void initServiceConnection()
	{
		Intent bindIntent = new Intent(CameraActivity.this, MaxBLEService.class);
		// BIND_AUTO_CREATE starts the service if needed; mService is set later, when
		// onServiceConnected runs.
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction("com.selmemex.energi.bluetooth.le.ACTION_RECEIVE_DATA");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(myBLEBroadcastReceiver, intentFilter);
	}
	
	private void initUI()
	{
		surfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		surfaceHolder = surfaceView.getHolder();
		// Keeps the display awake while the preview surface is shown.
		surfaceHolder.setKeepScreenOn(true);
		// This callback drives the whole camera lifecycle, opening and releasing it with the
		// surface.
		surfaceHolder.addCallback(mySurfaceHolderCallback);
	}
}
