/*
 * Wraps a ZBar scanner view limited to QR codes, passing each decoded text to a listener and
 * resolving codes to locally stored people. Raw text reaches the listener through handleResult;
 * the caller then passes it to verifyQrCode. That method tries the code as a person ID, then as a
 * value of the qrCode or ebQrCode column, and reports success, failure, or the need for an API
 * lookup. The chosen camera lives in mCameraType and is applied by startCamera, toggleCamera and
 * setCameraType.
 */
package com.dalmeria.inevent.helper;

import android.os.Handler;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Arrays;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class QrCodeScannerHelper implements ZBarScannerView.ResultHandler {

    public static final int REAR_CAMERA = 0;
    public static final int FRONTAL_CAMERA = 1;
    private ScannerListener mScannerListener;
    private ZBarScannerView mScannerView;
    private Dao<Person, Integer> personDao;
    /**
     * The front camera is the default unless the three-argument constructor asks for the rear one.
     */
    private int mCameraType = FRONTAL_CAMERA;
    /**
     * When true, local matches are ignored and every valid code is sent on for an API lookup.
     */
    private boolean skipPreCache = false;

    public QrCodeScannerHelper(ZBarScannerView scannerView, ScannerListener scannerListener) {
        this.mScannerListener = scannerListener;
        this.mScannerView = scannerView;
        this.mScannerView.setResultHandler(this);
        this.mScannerView.setFormats(Arrays.asList(BarcodeFormat.QRCODE));
        try {
            // If the DAO cannot be obtained, personDao stays null. Both lookups in verifyQrCode
            // then throw inside their try blocks, so every non-empty code ends in
            // onQrCodeVerificationNeedsApi.
            personDao = ContentHelper.getDbHelper(mScannerView.getContext()).getPersonDao();
        } catch (SQLException ignored) {

        }
    }

    public QrCodeScannerHelper(ZBarScannerView scannerView, ScannerListener scannerListener, boolean useRear) {
        this (scannerView, scannerListener);
        if (useRear) {
            mCameraType = REAR_CAMERA;
        }
    }

    public void startCamera() {
        mScannerView.startCamera(mCameraType);
    }

    public void stopCamera() {
        mScannerView.stopCamera();
    }

    public void resumeCamera() {
        // Passes this helper again as the result handler, so later scans still reach handleResult.
        mScannerView.resumeCameraPreview(this);
    }

    public void toggleCamera() {
        if(mCameraType==FRONTAL_CAMERA) {
            mCameraType = REAR_CAMERA;
        } else {
            mCameraType = FRONTAL_CAMERA;
        }
        if(mScannerView!= null) {
            mScannerView.stopCamera();
            // new Handler() binds to the calling thread's looper, so this must be called on a
            // looper thread such as the main thread. The restart with the new camera runs 250 ms
            // after the stop.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.startCamera(mCameraType);
                }
            }, 250);
        }
    }

    public void setCameraType(int type) {
        // Any value other than FRONTAL_CAMERA selects the rear camera.
        if (type == FRONTAL_CAMERA) {
            mCameraType = FRONTAL_CAMERA;
        } else {
            mCameraType = REAR_CAMERA;
        }
        if(mScannerView!= null) {
            mScannerView.stopCamera();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.startCamera(mCameraType);
                }
            }, 250);
        }
    }

    @Override
    public void handleResult(Result rawResult) {

        // Does no lookup itself; the listener decides whether to call verifyQrCode.
        mScannerListener.onScannedQrCode(rawResult.getContents());

    }

    public boolean verifyQrCode(TYPE type, String qrCode) {
        Person person = null;

        // Launch Error if empty qr code
        if (qrCode.equals("") || qrCode.equals("0")) {
            mScannerListener.onQrCodeVerificationFailed();
            return false;
        }

        // Check if it is a person ID
        try {
            // Non-numeric text such as "ABC123" throws NumberFormatException here and falls
            // through to the column search.
            person = personDao.queryForId(Integer.parseInt(qrCode));
        } catch (Exception e) {
            // Not a person ID or lookup failed. Ignore
        }

        // Check if it is a qr code or EB QRCode
        if (person == null) {
            try {
                QueryBuilder<Person, Integer> qb = personDao.queryBuilder();
                Where<Person, Integer> where = qb.where();
                where.eq("qrCode", qrCode).or().eq("ebQrCode", qrCode);
                qb.setWhere(where);
                // If several people share the code, only the first row returned is used.
                person = qb.queryForFirst();
            } catch (Exception e) {
                // Lookup failed. Ignore
            }
        }

        // If found person, then open. If not, need API lookup.
        if (person != null && !skipPreCache) {
            mScannerListener.onQrCodeVerificationSuccess(person);
        } else {
            mScannerListener.onQrCodeVerificationNeedsApi(qrCode);
        }
        return true;

    }

    public boolean isSkipPreCache() {
        return skipPreCache;
    }

    public void setSkipPreCache(boolean skipPreCache) {
        this.skipPreCache = skipPreCache;
    }

    public interface ScannerListener {

        void onScannedQrCode(String qrCode);

        void onQrCodeVerificationSuccess(Person person);
        void onQrCodeVerificationFailed();
        void onQrCodeVerificationNeedsApi(String qrCode);
        void onQrCodeVerificationNeedsApi(Integer personId);

    }

    /**
     * BADGE_PRINT and BADGE_PRINT_EMAIL share id 2.
     */
    public enum TYPE {
        SECTION_HEADER(-1),
        SPONSOR(1),
        BADGE_PRINT(2),
        BADGE_PRINT_EMAIL(2),
        CHECK_IN_ACTIVITY(3),
        CHECK_OUT_ACTIVITY(4),
        CHECK_IN_EVENT(5),
        CHECK_OUT_EVENT(6),
        GENERIC(7),
        ACCESS_CONTROL(8),
        LOGIN(9),
        LOGOUT(10),
        SEARCH_EVENTS(11),
        OFFLINE_SYNC(12),
        NFC_SYNC(13);

        private Integer id;

        TYPE(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return this.id;
        }

        /**
         * values() is in declaration order, so parseId(2) returns BADGE_PRINT. An unknown id or
         * null returns GENERIC.
         */
        public static TYPE parseId(Integer id) {
            TYPE[] types = TYPE.values();
            for (TYPE type : types) {
                if (type.getId().equals(id)) {
                    return type;
                }
            }
            return TYPE.GENERIC;
        }

    }

}
