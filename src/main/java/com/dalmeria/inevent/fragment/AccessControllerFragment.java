/*
 * Shows an event's staff action menu and runs the chosen action. The rows depend on the "type"
 * argument and on the current tool's access-control and NFC flags. onCreate reads the type,
 * registers on the default EventBus and posts a LoadEvent; onRefreshEvent then stores the event it
 * gets back. A row tap goes through handleType, which opens an activity, posts a sign-out event,
 * hands the type to the host activity, or starts badge printing. Badge printing asks for Bluetooth
 * and shows a dialog of paired devices that opens PrinterActivity. The subscription is dropped in
 * onPause and restored in onResume.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventStatisticsActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.NfcSyncActivity;
import com.dalmeria.inevent.PendingRequestsActivity;
import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.adapter.AccessControllerAdapter;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccessControllerFragment extends InEventFragment
        implements InEventTab {

    /**
     * Public and mutable. When true, badge printing skips Bluetooth and sends PrinterActivity a
     * fixed text address instead of a BluetoothDevice.
     */
    public static boolean DEBUG_MODE = false;

    private RecyclerView recyclerView;

    /**
     * Rows shown by the adapter, filled by populateOptions. SECTION_HEADER rows are headings that
     * a click ignores.
     */
    private List<AccessControllerAdapter.Data> choiceList = new ArrayList<>();

    private AlertDialog alertDialog;
    /**
     * Reused by every dialog that buildBluetoothDevicesDialog creates. It holds only address and
     * name data, so item clicks look the real device up in deviceList.
     */
    private PrintersAdapter alertDialogAdapter;
    private List<BluetoothDevice> deviceList = new ArrayList<>();

    private GlobalContents globalContents;
    private Person user;

    /**
     * Set when a dialog item matches a paired device, then sent to PrinterActivity as its "device"
     * extra.
     */
    private BluetoothDevice selectedDevice;
    private BluetoothAdapter mBluetoothAdapter;

    private Tool tool;

    /**
     * Overwritten on every row click, including header rows, before the header check.
     */
    private QrCodeScannerHelper.TYPE selectedType = QrCodeScannerHelper.TYPE.CHECK_IN_EVENT;
    /**
     * Picks which row groups appear and which tab title is set; it stays accessControl when no
     * usable value is supplied.
     */
    private AccessControllerActivity.TYPE type = AccessControllerActivity.TYPE.accessControl;

    /**
     * The bundle is expected to hold an AccessControllerActivity.TYPE under "type", which onCreate
     * reads.
     */
    public static AccessControllerFragment newInstance(Bundle bundle) {
        AccessControllerFragment fragment = new AccessControllerFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read only on first creation; after recreation the value saved by
        // onSaveInstanceState wins. A missing key makes getSerializable return null, so type
        // becomes null. A value of another class throws ClassCastException, which is swallowed,
        // keeping the current type.
        if (savedInstanceState == null) {
            Bundle extras = getArguments();
            if (extras != null) {
                try {
                    type = (AccessControllerActivity.TYPE) extras.getSerializable("type");
                } catch (Exception e) {
                }
            }
        } else {
            try {
                type = (AccessControllerActivity.TYPE) savedInstanceState.getSerializable("type");
            } catch (Exception e) {
            }
        }

        // Registered before the post below so the EventLoaded reply can reach onRefreshEvent.
        EventBusHelper.register(EventBus.getDefault(), this);

        globalContents = GlobalContents.getGlobalContents(getActivity());
        // Asks for the current event to be reloaded for the authenticated user; the result arrives
        // later as EventLoaded.
        EventBus.getDefault().post(new EventService.LoadEvent(globalContents.getAuthenticatedUser(),
                globalContents.getCurrentEvent()));
    }

    /**
     * Runs on the main thread. A null body returns early and leaves the stored event and session
     * untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(EventService.EventLoaded eventLoaded) {
        if (eventLoaded.response.body() == null) {
            return;
        }

        Event event = eventLoaded.response.body();
        // The event is persisted first, then made current and stored for the session.
        event.saveToBD(getActivity());

        globalContents.setCurrentEvent(event);
        globalContents.storeCurrentEventForSession();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated.
        outState.putSerializable("type", type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_access_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Header rows only update selectedType; every other row is dispatched through handleType.
        AccessControllerAdapter adapter = new AccessControllerAdapter(new BaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder) {
                AccessControllerAdapter.ViewHolder qrCodeHolder = (AccessControllerAdapter.ViewHolder) holder;

                selectedType = qrCodeHolder.data.type;
                if (selectedType != QrCodeScannerHelper.TYPE.SECTION_HEADER) {
                    handleType(selectedType);
                }
            }
        });

        user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();

        // Must be set before populateOptions, which dereferences tool when type is accessControl
        // or both.
        tool = GlobalContents.getTool(getActivity());

        populateOptions();

        // The list is filled before it is handed to the adapter.
        adapter.setDataList(choiceList);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL,
                R.drawable.qrcodeselector_divider));

        // Only accessControl gets the ACCESSCONTROL title; checkIn, both and null all get CHECKIN.
        // Nothing is set when the host is not a ToolbarActivity.
        if (type == AccessControllerActivity.TYPE.accessControl) {
            if (getActivity() instanceof ToolbarActivity) {
                EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()),
                        Tab.Type.ACCESSCONTROL, (ToolbarActivity) getActivity());
            }
        } else {
            if (getActivity() instanceof ToolbarActivity) {
                EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()),
                        Tab.Type.CHECKIN, (ToolbarActivity) getActivity());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    /**
     * Row order is: event and activity check-in sections if the tool allows access control, then
     * NFC if allowed, then badge printing for checkIn or both, then seven rows always. Example:
     * type checkIn gives 2 print rows plus 7, so 9 rows. Type both with both tool flags on gives
     * 6+2+2+7=17 rows.
     */
    private void populateOptions() {
        // A recreated view lists the rows once.
        choiceList.clear();
        if (type == AccessControllerActivity.TYPE.accessControl
                || type == AccessControllerActivity.TYPE.both) {
            if (tool.isAccessControl()) {
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER,
                        getString(R.string.qrcodeselector_header_event), getString(R.string.qrcode_text_check_in_event)));

                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_IN_EVENT,
                        getString(R.string.qrcode_title_check_in_event), ""));

                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT,
                        getString(R.string.qrcode_title_check_out_event), getString(R.string.qrcode_text_check_out_event)));


                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER,
                        getString(R.string.qrcodeselector_header_activity), getString(R.string.qrcode_text_check_in_activity)));

                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY,
                        getString(R.string.qrcode_title_check_in_activity), ""));

                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY,
                        getString(R.string.qrcode_title_check_out_activity), getString(R.string.qrcode_text_check_out_activity)));
            }

            if (tool.isNfc()) {
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER,
                        getString(R.string.nfc_sync_title), getString(R.string.nfc_sync_description)));

                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.NFC_SYNC,
                        getString(R.string.nfc_sync_action), getString(R.string.nfc_sync_action)));
            }
        }

        if (type == AccessControllerActivity.TYPE.checkIn
                || type == AccessControllerActivity.TYPE.both) {
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER,
                    getString(R.string.qrcodeselector_header_print), getString(R.string.qrcode_text_badge_print)));

            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.BADGE_PRINT,
                    getString(R.string.qrcode_title_badge_print), getString(R.string.qrcode_text_badge_print)));
        }

        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER,
                getString(R.string.qrcodeselector_header_statistics), getString(R.string.qrcode_text_event_statistics)));

        // Uses the ACCESS_CONTROL type for the statistics row; handleType maps it to
        // EventStatisticsActivity.
        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.ACCESS_CONTROL,
                getString(R.string.qrcode_title_event_statistics), ""));

        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER,
                getString(R.string.offline_sync_title), getString(R.string.offline_sync_description)));

        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.OFFLINE_SYNC,
                getString(R.string.offline_sync_action), getString(R.string.offline_sync_action)));

        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER,
                getString(R.string.headerOthers), ""));

        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SEARCH_EVENTS,
                getString(R.string.searchEvents), getString(R.string.searchEvents)));

        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.LOGOUT,
                getString(R.string.signOut), getString(R.string.signOut)));
    }

    /**
     * CHECK_IN_ACTIVITY, CHECK_OUT_ACTIVITY and any other unlisted type reach the last branch. It
     * acts only when the host is an AccessControllerActivity; otherwise the tap does nothing.
     */
    private void handleType(QrCodeScannerHelper.TYPE codeType) {
        if (codeType == QrCodeScannerHelper.TYPE.SEARCH_EVENTS) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            // The event is read before the session copy is destroyed so its ID is still available
            // for tracking.
            Event event = globalContents.getCurrentEvent();
            globalContents.destroyCurrentEventForSession();

            // Logs the exit action with the event ID and the current time in milliseconds.
            Tracking.getInstance(getActivity()).track(
                    new Tracking.Data(event.getEventID(), "action/event/exit",
                            0, (new Date()).getTime()));

            Intent intent = new Intent(getActivity(), MainActivity.class);
            getActivity().startActivity(intent);
            // Finishing the host keeps Back from returning to the event after leaving it.
            getActivity().finish();
        } else if (codeType == QrCodeScannerHelper.TYPE.LOGOUT) {
            // Sign-out is not done here; it is left to whatever subscriber handles
            // UnauthorizedEvent.
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        } else if (codeType == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT
                || codeType == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
            Intent intent = new Intent(getActivity(), ScannerActivity.class);
            // The scanner gets the check-in or check-out type as a serializable "type" extra.
            intent.putExtra("type", codeType);
            startActivity(intent);
        } else if (codeType == QrCodeScannerHelper.TYPE.BADGE_PRINT
                || codeType == QrCodeScannerHelper.TYPE.BADGE_PRINT_EMAIL) {
            // BADGE_PRINT_EMAIL is never added by populateOptions, but it is handled the same way
            // as BADGE_PRINT.
            handleBadgePrint();
        } else if (codeType == QrCodeScannerHelper.TYPE.ACCESS_CONTROL) {
            Intent i = new Intent(getActivity(), EventStatisticsActivity.class);
            startActivity(i);
        } else if (codeType == QrCodeScannerHelper.TYPE.OFFLINE_SYNC) {
            Intent i = new Intent(getActivity(), PendingRequestsActivity.class);
            startActivity(i);
        } else if (codeType == QrCodeScannerHelper.TYPE.NFC_SYNC) {
            Intent i = new Intent(getActivity(), NfcSyncActivity.class);
            startActivity(i);
        } else {
            if (getActivity() instanceof AccessControllerActivity) {
                AccessControllerActivity ACActivity = (AccessControllerActivity) getActivity();
                ACActivity.setFragmentAndType(ACActivity.getScheduleFragment(), codeType);
            }
        }
    }

    private void handleBadgePrint() {
        if (DEBUG_MODE) {
            Intent i = new Intent(getActivity(), PrinterActivity.class);
            i.putExtra("device", "aa:bb:cc:dd:ee");
            startActivity(i);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // If Bluetooth is missing or off, only the system enable request is started. The user
            // must tap the print row again afterwards, because nothing here continues the flow.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBtIntent);
            } else {
                // The dialog is built first because it creates alertDialogAdapter, which
                // populateWithPaired writes into.
                buildBluetoothDevicesDialog();
                populateWithPaired();
            }
        } else {
            SnackbarHelper.make(recyclerView, R.string.snackbar_text_device_too_old);
        }
    }

    private void populateWithPaired() {
        // This local variable hides the field and reads the default adapter, not the one
        // handleBadgePrint stored.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // Kept even though the field starts non-null at declaration.
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }

        // Nothing is cleared first: each call, including the dialog's positive button, appends
        // every paired device to deviceList again, while the dialog adapter lists each one once.
        for (BluetoothDevice bt : pairedDevices) {
            alertDialogAdapter.addToDataList(new PrintersAdapter.Data(bt.getAddress(), bt.getName()));
            deviceList.add(bt);
        }
    }

    /* Use this method to create the bluetooth devices dialog leaving the data feeding to be done
     by the method populateWithPaired */
    private void buildBluetoothDevicesDialog() {
        View alertDialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_printers, null, false);

        // A new view and ListView are inflated on each call, but the same adapter instance is
        // attached to them.
        ListView dialogListView = (ListView) alertDialogView.findViewById(R.id.listView);

        if (alertDialogAdapter == null) {
            alertDialogAdapter = new PrintersAdapter();
        }
        dialogListView.setAdapter(alertDialogAdapter);

        // The previous dialog is closed so at most one printer dialog stays open.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_select_printer_title)
                .setView(alertDialogView)
                .setPositiveButton(R.string.dialog_select_printer_positive, null)
                .setNegativeButton(R.string.dialog_select_printer_negative, null)
                .create();

        // Buttons can only be looked up once the dialog is shown, so they are wired in
        // OnShowListener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The positive button reloads the paired devices into the same dialog.
                        populateWithPaired();
                    }
                });

                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        dialogListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter row gives only an address; the first device in deviceList with that
                // address is used.
                String address = ((PrintersAdapter.Data) alertDialogAdapter.getItem(position)).address;

                BluetoothDevice device = null;

                for (BluetoothDevice d : deviceList) {
                    if (address.equals(d.getAddress())) {
                        device = d;
                        break;
                    }
                }

                // With no matching device the dialog stays open and nothing starts.
                if (device != null) {
                    selectedDevice = device;
                    alertDialog.dismiss();
                    Intent i = new Intent(getActivity(), PrinterActivity.class);
                    // Here the extra is the BluetoothDevice itself (a Parcelable), unlike the
                    // string sent in debug mode.
                    i.putExtra("device", selectedDevice);
                    startActivity(i);
                }
            }
        });

        // Showing the dialog triggers the onShow wiring of its buttons.
        alertDialog.show();
    }

    @Override
    public Tab.Type getType() {
        // Only accessControl maps to ACCESSCONTROL; checkIn, both and null all map to CHECKIN.
        return type == AccessControllerActivity.TYPE.accessControl
                ? Tab.Type.ACCESSCONTROL
                : type == AccessControllerActivity.TYPE.checkIn
                ? Tab.Type.CHECKIN
                : Tab.Type.CHECKIN;
    }

    @Override
    public void onTabReSelect() {
        // recyclerView is null until onViewCreated runs, so an early reselect is ignored.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
