/*
 * Scans badge QR codes with a ZBar camera view and turns each scan into a Person, which goes to
 * the registered OnCameraDetectedListener. A scan reaches handleResult through the scanner
 * listener. handleResult splits off an optional "_" source suffix into mSource and asks
 * QrCodeScannerHelper to verify the remaining UUID. The helper either returns a Person directly or
 * asks for an API lookup by ID or by QR code; that lookup is posted on the EventBus and answered
 * in onLoadPerson or onLoadPersonError. onResume registers on the bus, rebuilds the helper and
 * starts the camera only once permissions resolve, and onPause stops the camera and unregisters.
 */
package com.dalmeria.inevent.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;

import eightbitlab.com.blurview.BlurView;

import java.util.List;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ActionPermission by handing out its own PermissionsManager, which onResume uses to
 * gate the camera.
 */
public class PrinterCameraFragment extends PrinterActivity.PrinterFragment implements ActionPermission {
    public static final String TAG = "$PCamera";
    public static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Values that handleResult stores in mSource from the QR suffix; SOURCE_NONE only holds before
     * the first scan.
     */
    public static final int SOURCE_ALREADY_PRINTED = 1;
    public static final int SOURCE_SHOULD_PRINT = 0;
    public static final int SOURCE_NONE = -1;
    public ZBarScannerView mScannerView;
    public QrCodeScannerHelper qrCodeScannerHelper;
    private OnCameraDetectedListener onCameraDetectedListener = null;
    private PermissionsManager mPermissionsManager = new PermissionsManager();
    private Dao<Person, Integer> personDao;
    private ImageView imgSmartphone;
    private FrameLayout root;
    private int mSource = SOURCE_NONE;
    private QrCodeScannerHelper.ScannerListener mScannerListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The scanner view must be found before configureQrCodeScannerHelper runs, because the
        // helper is built around it.
        mScannerView = (ZBarScannerView) view.findViewById(R.id.zBarScannerView);
        root = (FrameLayout) view.findViewById(R.id.root);

        BlurView blurView = (BlurView) view.findViewById(R.id.container);
        // Uses activity without a null check, so the base fragment must have set it by the time
        // the view is created.
        blurView.setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        // Each call replaces both mScannerListener and qrCodeScannerHelper; onResume calls it
        // again, so the helper built here is short-lived.
        configureQrCodeScannerHelper();
    }

    /**
     * Example: "abc_1" splits into ["abc","1"], giving UUID "abc" and mSource 1
     * (SOURCE_ALREADY_PRINTED). "abc" has no suffix, so mSource becomes SOURCE_SHOULD_PRINT. For
     * "a_b_c" only "a" and "b" are used.
     */
    public void handleResult(String rawResult) {
        String[] splitRawResult = rawResult.split("_");

        //There's another part with the origin of the print
        boolean hasSource = (splitRawResult.length > 1);
        // With no "_" in the scan, the whole raw string is treated as the UUID.
        String participantUUID = rawResult;
        if (hasSource) {
            participantUUID = splitRawResult[0];
        }

        //Parsing the source from qrCode.
        //If it is missing or invalid, SOURCE_SHOULD_PRINT will be set.
        String stringSource = null;
        if (hasSource) stringSource = splitRawResult[1];
        // Integer.parseInt(null) throws too, so this one catch covers both a missing suffix and a
        // non-numeric one.
        try {
            mSource = Integer.parseInt(stringSource);
        } catch (Exception e) {
            mSource = SOURCE_SHOULD_PRINT;
        }

        // The outcome comes back asynchronously through one of the mScannerListener callbacks.
        qrCodeScannerHelper.verifyQrCode(QrCodeScannerHelper.TYPE.BADGE_PRINT, participantUUID);
    }

    private void loadPerson(int personID) {
        // The dialog opened here is closed by onLoadPerson or onLoadPersonError when the bus
        // answers.
        activity.createProgressDialog(getString(R.string.progress_please_wait));
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(activity.user, activity.event, Integer.valueOf(personID)));
    }

    private void loadPersonWithQrCode(String qrCode) {
        activity.createProgressDialog(getString(R.string.progress_please_wait));
        // Passes a null person ID together with the "qrCode" key and the scanned value, so the
        // lookup is by QR code instead of by ID.
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(activity.user, activity.event, null, "qrCode", qrCode));
    }

    /**
     * Delivered on the main thread because it touches dialogs and views, and only while registered
     * between onResume and onPause. A null body shows the invalid-code dialog, which resumes the
     * camera. A found person is saved locally before the listener is told.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {
        activity.dismissProgressDialog();

        if(ev.response.body() == null) {
            displayInvalidQRCodeDialog();
        } else {
            Person person = ev.response.body();
            person.saveToBD(this.getActivity());
            doSendDetectedCallback(person);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        activity.dismissProgressDialog();
        // After reporting the network error the camera is resumed so scanning can continue.
        SnackbarHelper.error(mScannerView, R.string.snackbar_text_network_error);
        qrCodeScannerHelper.resumeCamera();
    }

    public void refreshCameraSwitch() {
        if (activity != null) {
            // switchCamera true selects the back camera and false the front; nothing happens while
            // the fragment has no activity.
            if (activity.switchCamera) {
                qrCodeScannerHelper.setCameraType(Camera.CameraInfo.CAMERA_FACING_BACK);
            } else {
                qrCodeScannerHelper.setCameraType(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
        }
    }

    private void doSendDetectedCallback(Person p) {
        // The listener is optional; with none set, a detected person is dropped.
        if (onCameraDetectedListener != null)
            onCameraDetectedListener.onDetected(p);
    }

    private void displayInvalidQRCodeDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);
        TextView txtText = (TextView) dialogView.findViewById(R.id.text);

        txtText.setText(R.string.invalid_qr_code);

        // The positive button has no handler of its own; it only dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, null)
                .create();

        // Every way of closing the dialog, whether the button, back or cancel, goes through
        // dismiss, so the camera always restarts afterwards.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                qrCodeScannerHelper.resumeCamera();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before any request is posted, so answers to lookups started after this resume
        // land in the subscriber methods.
        EventBusHelper.register(EventBus.getDefault(), this);
        // Rebuilt on every resume so that the helper picks up the current activity.switchCamera.
        configureQrCodeScannerHelper();

        PermissionsManager permissionsManager = getPermissionManager();

        PermissionCallbacks callbacks = permissionsManager.getPermissionCallbacks(REQUEST_CAMERA_PERMISSION);
        // Callbacks are registered when none are waiting; the manager forgets them once they have
        // had their result, so each resume registers its own.
        if (callbacks == null) {
            permissionsManager.registerPermissionCallbacks(REQUEST_CAMERA_PERMISSION, new PermissionCallbacks() {

                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    // Permission already granted and permission newly granted both just start the
                    // camera.
                    qrCodeScannerHelper.startCamera();
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    qrCodeScannerHelper.startCamera();
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    // Without the permissions scanning cannot go on, so a denial ends the whole
                    // activity instead of leaving a dead camera view.
                    getActivity().setResult(1112);
                    getActivity().finish();
                }
            });
        }

        // Camera and external storage are requested together under one request code; the callbacks
        // registered above decide what happens next.
        permissionsManager.doCheckForPermissions(getActivity(),
                REQUEST_CAMERA_PERMISSION,
                R.string.access_storage_take_picture_rationale,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Routes the helper's results: a plain scan goes to handleResult, a verified person goes
     * straight to the listener, and a lookup by ID or QR code goes over the EventBus. A failed
     * verification shows the dialog. Each successful branch first calls renewTiming on the host
     * activity.
     */
    private void configureQrCodeScannerHelper() {
        mScannerListener = new QrCodeScannerHelper.ScannerListener() {
            @Override
            public void onScannedQrCode(String qrCode) {
                handleResult(qrCode);
            }

            @Override
            public void onQrCodeVerificationSuccess(Person person) {
                ((PrinterActivity) (getActivity())).renewTiming();
                doSendDetectedCallback(person);
            }

            @Override
            public void onQrCodeVerificationNeedsApi(Integer personID) {
                ((PrinterActivity) (getActivity())).renewTiming();
                loadPerson(personID);
            }

            @Override
            public void onQrCodeVerificationNeedsApi(String qrCode) {
                ((PrinterActivity) (getActivity())).renewTiming();
                loadPersonWithQrCode(qrCode);
            }

            @Override
            public void onQrCodeVerificationFailed() {
                displayInvalidQRCodeDialog();
            }
        };

        // The third argument is false when the fragment has no activity yet.
        qrCodeScannerHelper = new QrCodeScannerHelper(mScannerView,
                mScannerListener,
                activity != null && activity.switchCamera);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the camera before unregistering releases it even while bus answers are no
        // longer received.
        qrCodeScannerHelper.stopCamera();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Always consumes the back press. While lockScreen is set it does nothing; otherwise it
     * returns to ModeSelector with Camera as the previous screen. activity is filled in lazily if
     * it is still null.
     */
    @Override
    public boolean onBackPressed() {
        if(activity == null)
            activity = (PrinterActivity) getActivity();

        if(!activity.lockScreen) {
            activity.loadFragment(PrinterActivity.Screen.ModeSelector, PrinterActivity.Screen.Camera);
        }
        return true;
    }

    /**
     * The home button behaves like back, the switch item toggles the camera, and any other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_switch_camera) {
            menuSwitchCameras();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    private void menuSwitchCameras() {
        qrCodeScannerHelper.toggleCamera();
    }

    public OnCameraDetectedListener getOnCameraDetectedListener() {
        return onCameraDetectedListener;
    }

    public void setOnCameraDetectedListener(OnCameraDetectedListener onCameraDetectedListener) {
        this.onCameraDetectedListener = onCameraDetectedListener;
    }

    /**
     * Created once per fragment instance and reused on every resume, so callbacks registered in
     * onResume stay in this same manager.
     */
    @Override
    public PermissionsManager getPermissionManager() {
        return mPermissionsManager;
    }

    /**
     * Receives the Person resolved from a scan, whether it came from local verification or from
     * the API lookup.
     */
    public interface OnCameraDetectedListener {
        void onDetected(Person person);
    }
}
