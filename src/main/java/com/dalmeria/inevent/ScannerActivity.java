/*
 * Checks people in or out by scanning their badge codes. QrCodeScannerHelper reads a code and
 * calls back. onScannedQrCode hands it to verifyQrCode, which reports success with a Person,
 * failure, or a need for a server lookup by code or by ID. A verified person leads to one of four
 * CheckInOutService events, chosen by type. The reply, CheckInOutSuccessEvent or
 * CheckInOutErrorEvent, is written to textResult by showResult, which also resumes the camera. The
 * fields scanned and lookingUp match replies on the shared bus to this screen's own requests.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.PersonService;

import java.util.Date;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Checks people in or out (extra "type") at the event or at an activity (extra "lectureID") by
 * the QR code of their badge, and shows the result.
 */
public class ScannerActivity extends ToolbarActivity implements QrCodeScannerHelper.ScannerListener {
    private QrCodeScannerHelper.TYPE type;
    private int lectureID;
    private Person user;
    private Event event;
    private TextView textResult;
    /**
     * Person of the latest check request. Check replies for any other person ID are ignored.
     */
    private Person scanned;
    /**
     * True while a person lookup posted by this scanner is outstanding. It filters PersonEvent and
     * PersonErrorEvent, which other screens also receive.
     */
    private boolean lookingUp;
    public QrCodeScannerHelper qrCodeScannerHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        type = (QrCodeScannerHelper.TYPE) getIntent().getSerializableExtra("type");
        // 0 when absent. It is read only by the two activity check types.
        lectureID = getIntent().getIntExtra("lectureID", 0);
        boolean checkIn = type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT || type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY;
        // Only the two check-in types get the check-in title; every other type, GENERIC included,
        // shows the check-out title.
        getSupportActionBar().setTitle(checkIn ? R.string.qrcode_title_check_in_event : R.string.qrcode_title_check_out_event);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        textResult = findViewById(R.id.textResult);
        qrCodeScannerHelper = new QrCodeScannerHelper((ZBarScannerView) findViewById(R.id.scannerView), this, true);
    }

    /**
     * The scanner hears replies only while it shows: screens on top of it (the presence list) send
     * check-ins of their own.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        qrCodeScannerHelper.startCamera();
    }

    @Override
    protected void onPause() {
        qrCodeScannerHelper.stopCamera();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    private boolean atActivity() {
        return type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY;
    }

    @Override
    public void onScannedQrCode(String qrCode) {
        qrCodeScannerHelper.verifyQrCode(type, qrCode);
    }

    @Override
    public void onQrCodeVerificationSuccess(Person person) {
        // Unix time in seconds as a string. For example, 12345678 ms becomes "12345".
        String date = String.valueOf(new Date().getTime() / 1000);
        Object request;
        // The default branch covers CHECK_IN_EVENT and any type not listed, so those become an
        // event check-in.
        switch (type) {
            case CHECK_IN_ACTIVITY:
                request = new CheckInOutService.CheckInAtActivityEvent(user.getTokenID(), event.getEventID(), lectureID, person.getPersonID(), date);
                break;
            case CHECK_OUT_ACTIVITY:
                request = new CheckInOutService.CheckOutAtActivityEvent(user.getTokenID(), event.getEventID(), lectureID, person.getPersonID(), date);
                break;
            case CHECK_OUT_EVENT:
                request = new CheckInOutService.CheckOutAtEventEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), date);
                break;
            default:
                request = new CheckInOutService.CheckInAtEventEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), date);
                break;
        }
        // Stored before the post so the success reply can be matched by person ID in
        // onCheckedInOut.
        scanned = person;
        // The name shows while the request runs, and showResult replaces it with the outcome.
        textResult.setText(person.getName());
        EventBus.getDefault().post(request);
    }

    @Override
    public void onQrCodeVerificationFailed() {
        showResult(getString(R.string.text_invalid_qr_code));
    }

    @Override
    public void onQrCodeVerificationNeedsApi(String qrCode) {
        // Set before posting so the resulting PersonEvent passes the filter in onPersonLoaded.
        lookingUp = true;
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, null, "qrCode", qrCode));
    }

    @Override
    public void onQrCodeVerificationNeedsApi(Integer personId) {
        lookingUp = true;
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonLoaded(PersonService.PersonEvent ev) {
        // Only the person this scan looked up; other people load for other screens.
        if (!lookingUp) {
            return;
        }
        // Cleared first, so any later PersonEvent is left to other screens.
        lookingUp = false;
        if (ev.response.body() != null) {
            // The found person is saved locally, then handled exactly as a locally verified scan.
            ev.response.body().saveToBD(this);
            onQrCodeVerificationSuccess(ev.response.body());
        } else {
            showResult(getString(R.string.text_invalid_qr_code));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckedInOut(CheckInOutService.CheckInOutSuccessEvent ev) {
        // Drops replies that arrive before any scan or that concern another person.
        if (scanned == null || ev.personID != scanned.getPersonID()) {
            return;
        }
        String name = scanned.getName();
        // value "1" means checked in, and anything else checked out. A 200 with value "1" shows
        // "<name>: " plus the checked_in text.
        if (ev.code == 200 && ev.jsonResponse != null) {
            showResult(name + ": " + getString(ev.value.equals("1") ? R.string.checked_in : R.string.checked_out));
        } else if (ev.code == 403 || ev.code == 404) {
            showResult(name + ": " + getString(R.string.not_enrolled_to_event));
        } else {
            showResult(getString(R.string.toastSomethingWentWrong));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(CheckInOutService.CheckInOutErrorEvent ev) {
        // Shown for every CheckInOutErrorEvent, with no match against the scanned person.
        showResult(getString(R.string.snackbar_text_network_error));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        if (!lookingUp) {
            return;
        }
        lookingUp = false;
        showResult(getString(R.string.snackbar_text_network_error));
    }

    /**
     * Every final outcome ends here. The camera is resumed only in this method, never in
     * onQrCodeVerificationSuccess.
     */
    private void showResult(String result) {
        textResult.setText(result);
        qrCodeScannerHelper.resumeCamera();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scanner, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_presence) {
            Intent intent = new Intent(this, AccessControllerActivity.class);
            // Opens the presence list for the lecture when this scanner works at an activity,
            // otherwise for the event. The scanner type is GENERIC.
            intent.putExtra("presenceFor", atActivity() ? PresenceFor.LECTURE : PresenceFor.EVENT);
            intent.putExtra("type", AccessControllerActivity.TYPE.accessControl);
            intent.putExtra("scannerType", QrCodeScannerHelper.TYPE.GENERIC);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
