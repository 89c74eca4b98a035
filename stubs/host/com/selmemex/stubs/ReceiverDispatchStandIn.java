package com.selmemex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Stands in for Android's hand-over of a broadcast to a receiver registered at run time
 * (LoadedApk.ReceiverDispatcher): a broadcast still on its way when its receiver is unregistered is
 * dropped, as Android does; Robolectric would still hand it over. It matters when a broadcast is
 * sent from another thread while a page goes away. For apps whose receivers are all registered at
 * run time (this one): @Config(shadows = ReceiverDispatchStandIn.class).
 */
@Implements(BroadcastReceiver.class)
public class ReceiverDispatchStandIn extends ShadowBroadcastReceiver {
	@RealObject
	private BroadcastReceiver receiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (registered.broadcastReceiver == receiver) {
				super.onReceive(context, intent, abort);
				return;
			}
		}
	}
}
