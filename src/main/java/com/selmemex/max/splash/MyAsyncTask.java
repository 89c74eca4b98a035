/*
 * Runs one of two background jobs chosen by the type passed to the constructor. Mode 1 pushes the
 * day mode, alarm, language, target and profile settings through MaxBLEService, then requests
 * activity records for sequence numbers 0 to count-1. Mode 2 fills in burn values for the supplied
 * hourly history, saves them under profileID, deletes history dated after now and broadcasts the
 * change. Afterwards, on the UI thread, mode 2 hides the progress dialog and shows a finish toast.
 */
package com.selmemex.max.splash;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.service.MaxBLEService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyAsyncTask extends AsyncTask<Object, Object, Object> {
    Context context;
    private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();

    /**
     * Selects the job: 1 runs the device sync and 2 stores history. Any other value does nothing
     * in doInBackground or onPostExecute.
     */
    private int type = 0;
    private int profileID = -1;
    private MaxBLEService mService;
    /**
     * Number of sequence numbers requested in mode 1; zero or less sends only the settings and no
     * activity requests.
     */
    private int count = 0;
    private ProgressDialog dialog_sync;

    public MyAsyncTask(Context context, MaxBLEService mService, int count, int type) {
        this.context = context;
        this.type = type;
        this.mService=mService;
        this.count=count;
    }

    public MyAsyncTask(Context context, List<HistoryHour> historyHourList, int profileID,ProgressDialog dialog_sync, int type) {
        this.historyHourList = historyHourList;
        this.context = context;
        this.type = type;
        this.profileID = profileID;
        this.dialog_sync=dialog_sync;
    }

    @Override
    protected Object doInBackground(Object... params) {
        switch (type) {
            case 1:
                int sn=0;
                int hour=18;
                mService.set_day_mode(context);
                // The 10 ms sleeps space out consecutive commands sent to the service.
                delay_ms(10);
                mService.set_alarm(context);
                delay_ms(10);
                mService.set_language(context);
                delay_ms(10);
                mService.set_target(context);
                delay_ms(10);
                mService.set_profile(context);
                // For each sn the hour labels go 18, 12, 6, 0; after the 0 request hour resets to
                // 18 and sn advances, so count 2 gives 8 requests.
                while (sn<count){
                    Log.i("request_activity_by_sn","count:"+sn+", hourLabel:"+hour);
                    delay_ms(10);
                    mService.get_activity_by_sn(sn,hour);
                    if (hour>0){
                        hour-=6;
                    }else {
                        hour=18;
                        sn++;
                    }
                }
                break;
            case 2:
                // Burn values are calculated before saving, and records after the current time are
                // deleted only after the save, before listeners are notified.
                historyHourList = CalculateHelper.calculateAllBurn(context, historyHourList);
                BluetoothActivity.saveHistoryHour(context, historyHourList, profileID);
                DatabaseProvider.deleteHistoryAfterNow(context, Calendar.getInstance());
                BluetoothActivity.sendHistoryDataChangeBroadcast(context);
        }
        return null;
    }

    /**
     * Blocks the background thread; an interrupt is printed and swallowed, so the command sequence
     * continues with a shorter pause.
     */
    private void delay_ms(int delay_ms){
        try {
            Thread.sleep(delay_ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object asyncTaskResult) {
        // Runs on the UI thread after doInBackground; only mode 2 clears the list, hides the
        // dialog from the second constructor and shows the toast.
        if (type == 2) {
            historyHourList.clear();
            DialogHelper.hideDialog(dialog_sync);
            Toast.makeText(context,context.getString(R.string.sync_finish),Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(asyncTaskResult);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
    }
}
