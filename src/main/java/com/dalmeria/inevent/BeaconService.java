/*
 * Runs in the background and notifies the user once for each of the current event's beacons it
 * detects over Bluetooth LE. loadBeacons posts a load request on EventBus with the user's token
 * and event ID, and onBeaconListLoaded receives the list, retrying after 10 seconds on a null
 * response. Once a list arrives, requestPermission starts BLE scanning or asks for Bluetooth to be
 * enabled, and startWifiScan starts a Wi-Fi scan. The scan callback matches advertisements against
 * the list, and setMessageReceived marks each beacon and posts a register event and a
 * notification. When every beacon is marked, the scan loop disables Bluetooth and stops the
 * service.
 */
package com.dalmeria.inevent;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NotificationBuilderHelper;
import com.dalmeria.inevent.service.EventBeaconService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BeaconService extends Service {
	/**
	 * Length in ms of each scan window and each pause; at 500 each, one cycle of scanning and
	 * pausing takes one second.
	 */
	private static final int SCAN_TIME = 500;
	private static final int PAUSE_TIME = 500;
	private static final String CHANNEL_ID = "BEACON_CHANNEL_ID";
	public static final String TAG = "BeaconS";

	//region Fields
	List<Beacon> beaconList = new ArrayList<>();
    /**
     * Created lazily and shared by requestPermission and retryLoadBeacons.
     */
    private Handler handler;
    /**
     * Both are cached from GlobalContents; loadBeacons fetches them again whenever either is null.
     */
    private Person user;
	private Event event;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothAdapter mBluetoothAdapter;
	WifiManager wifiManager;

	//endregion

	public BeaconService() {
	}

	/**
	 * register acts once per instance. It unregisters first so the receiver is never registered
	 * twice, ignoring the error when it was not registered. isRegistered is set before trying, so
	 * a failed registration is not retried.
	 */
	public abstract class WifiBroadcastReceiver extends BroadcastReceiver {
		private boolean isRegistered = false;
		/**
		 * Unregister and Register - once
		 * @param context
		 */
		public void register(Context context) {
			if (!isRegistered) {
				isRegistered = true;

				try {
					Log.d(TAG, "Unregistering receiver");
					context.unregisterReceiver(this);
				} catch (Exception ignore) {}

				try {
					context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				} catch (Exception ignore) {}
			}
		}
	}

	private WifiBroadcastReceiver wifiReceiver = null;

	/**
	 * Unregisters the Wi-Fi receiver when one exists, then stops the service; the EventBus
	 * subscription is released in onDestroy.
	 */
	public void finish() {
		try {
			if (wifiReceiver != null)
				unregisterReceiver(wifiReceiver);
		} catch (Exception ignore) {}

		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  // Asks the system to recreate the service after it is killed; the intent itself is not read.
	  return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBusHelper.unregister(EventBus.getDefault(), this);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Needed for onBeaconListLoaded to receive events; paired with the unregister in
		// onDestroy.
		EventBusHelper.register(EventBus.getDefault(), this);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A beacon of the list is received when its UUID's bytes stand in the advertisement.
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				StringBuilder record = new StringBuilder();
				// Each byte becomes two lowercase hex digits, so bytes 0x0A 0xFF give "0aff".
				// UUIDs are stripped of dashes and lowercased to compare, and a match anywhere in
				// the record counts.
				for (byte b : scanRecord) record.append(String.format("%02x", b));
				for (Beacon beacon : beaconList)
					if (beacon.getUuid() != null && record.indexOf(beacon.getUuid().replace("-", "").toLowerCase(Locale.ENGLISH)) >= 0)
						setMessageReceived(beacon);
			}
		};
		finish();
	}

	/**
	 * One scan, started SCAN_TIME ms later; results are broadcast as
	 * SCAN_RESULTS_AVAILABLE_ACTION.
	 */
	final void startWifiScan() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				wifiManager.startScan();
			}
		}, SCAN_TIME);
	}

	/**
	 * Scanning starts at once, then the runnable ticks at each boundary. Because `stop` starts
	 * true, it goes scan 0 to 500 ms, pause 500 to 1000 ms, scan again, and so on. Each tick first
	 * checks whether every beacon has been seen.
	 */
	private void startBleScan() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			boolean stop = true;
			int tries = 0;

			@Override
			public void run() {
				// An empty list counts as all received, so the first tick ends the loop, disables
				// Bluetooth and stops the service.
				if (allMessagesReceived()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}

					if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
						mBluetoothAdapter.disable();

					Log.d(TAG, "All Messages Received! Finishing...");
					finish();
				} else {
				    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
					    tries++;

					if (stop) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
						}
						handler.postDelayed(this, PAUSE_TIME);
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
								mBluetoothAdapter.startLeScan(mLeScanCallback);
						}
						handler.postDelayed(this, SCAN_TIME);
					}
					stop = !stop; // switch
				}
			}
		}, SCAN_TIME);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
				mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	/**
	 * Applies only on API 18+ with BLE hardware. With Bluetooth off and not previously declined,
	 * the first run opens the system enable request, with new-task flags because the context is a
	 * service, and checks again after 10 s. If Bluetooth is still off then, it stores the ignore
	 * flag, so later calls no longer ask.
	 */
	private void requestPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				startBleScan();
			} else if (!ContentHelper.isIgnoreBluetooth(this)) {
				if (handler == null) handler = new Handler();
                handler.post(new Runnable() {
                	private boolean requested = false;

                    @Override
                    public void run() {
                        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
	                        startBleScan();
                        } else if (requested) {
							ContentHelper.setIgnoreBluetooth(getApplicationContext());
                        } else {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(enableBtIntent);
                            handler.postDelayed(this, 10000);
							requested = true;
                        }
                    }
                });
			}
		}
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBeaconListLoaded(EventBeaconService.BeaconsEventLoaded loadedEvent) {
		if (loadedEvent.jsonResponse == null) {
			retryLoadBeacons();
		} else {
			this.beaconList = loadedEvent.jsonResponse;

			requestPermission();
			startWifiScan();
		}
	}

	/**
	 * Finishes the service when no user or event can be found, even after fetching them again.
	 */
	private void loadBeacons() {
		if (user == null || event == null) {
			GlobalContents globalContents = GlobalContents.getGlobalContents(this);
			user = globalContents.getAuthenticatedUser();
			event = globalContents.getCurrentEvent();
		}

        if (user != null && event != null) {
			// Load beacon list
			EventBus.getDefault().post(new EventBeaconService.LoadBeaconsEvent(user.getTokenID(), event.getEventID()));
        } else {
            finish();
        }
    }

	/**
	 * The callback fires repeatedly for the same beacon, and this guard limits each beacon in the
	 * current list to one register event and one notification.
	 */
	final void setMessageReceived(Beacon beacon) {
		if (!beacon.isRegistered()) {
			beacon.setRegistered(true);
			sendBeaconNotification(beacon);
		}
	}

	final boolean allMessagesReceived() {
		for (Beacon beacon : beaconList)
			if (!beacon.isRegistered())
				return false;
		return true;
	}

	private void retryLoadBeacons() {
		if (handler == null) handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadBeacons();
			}
		}, 10000);
	}

	private void sendBeaconNotification(Beacon beacon) {
		Log.d(TAG, "sendBeaconNotification");
		// Reports the detection with the beacon's action ID before building the notification.
		EventBus.getDefault().post(new EventBeaconService.RegisterBeaconEvent(user.getTokenID(), beacon.getBeaconActionID()));

		// The icon ID is also the PendingIntent request code, so with FLAG_UPDATE_CURRENT every
		// notification shares one PendingIntent, whose extras then carry the latest beacon's text.
		int iconRefID = R.drawable.ic_stat_name;
		// A millisecond timestamp truncated to int gives each notification its own ID, so new ones
		// stack instead of replacing earlier ones.
		int requestID = (int) System.currentTimeMillis();

		Intent notificationIntent = new Intent(getApplicationContext(), EventActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("DIALOG_EXTRA", true);
		// Carries the same text that the notification body and expanded style show.
		notificationIntent.putExtra("DIALOG_EXTRA_MSG", beacon.getExtra(user));

		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), iconRefID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationBuilderHelper notificationBuilderHelper = new NotificationBuilderHelper(CHANNEL_ID);
		Notification notification = notificationBuilderHelper.builder(this)
				.setContentTitle(getString(R.string.push_new_message_title))
				.setContentText(beacon.getExtra(user))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(beacon.getExtra(user)))
				.setSmallIcon(iconRefID)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound))
				.build();
		notificationBuilderHelper.getNotificationManager(this).notify(requestID, notification);
	}
}
