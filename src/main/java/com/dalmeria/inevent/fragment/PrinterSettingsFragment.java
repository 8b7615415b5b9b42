/*
 * Presents printer settings as four switches and three tappable rows, and forwards each change to
 * a SelectedOptionListener. newInstance packs the four starting flags into the arguments bundle.
 * onCreateView reads them back into fields, applies them to the switches, and only then attaches
 * the change listeners. A switch change stores its new value in a field and passes it to the
 * matching listener method. A row tap calls one of the three no-argument methods and then
 * re-applies the stored flags to the switches.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;

import eightbitlab.com.blurview.BlurView;

public class PrinterSettingsFragment extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout layoutSwitchCamera, layoutFrontBack, layoutSkipPreCache, layoutFixScreen,
            layoutCustomPrint, layoutSaveData, layoutSerialPrinting;
    private Switch swLockScreen, swSwitchCamera, swFrontBack, swSkipPreCache;
    private BlurView blurView;

    /**
     * Must be set through setListener before the user touches a switch or row, since both handlers
     * call it without a null check.
     */
    private SelectedOptionListener listener;

    /**
     * Current flag values. They are seeded from the arguments and updated on every switch change,
     * and setStates copies them onto the switches.
     */
    private boolean isSwitchCamera, isFrontBack, ignorePreCache, lockScreen;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case updates its flag first and then passes the same value on, so a later setStates
        // reflects the user's choice.
        switch (buttonView.getId()) {
            case R.id.swSwitchCamera:
                isSwitchCamera = isChecked;
                listener.switchCamera(isSwitchCamera);
                break;
            case R.id.swFrontBack:
                isFrontBack = isChecked;
                listener.frontBack(isFrontBack);
                break;
            case R.id.swSkipPreCache:
                ignorePreCache = isChecked;
                listener.skipPreCache(ignorePreCache);
                break;
            case R.id.swLockScreen:
                lockScreen = isChecked;
                listener.fixScreen(lockScreen);
                break;
            default:
                break;
        }
    }

    /**
     * The four boolean methods receive a switch's new state; the three without arguments report
     * taps on the matching rows.
     */
    public interface SelectedOptionListener {
        void switchCamera(boolean value);
        void frontBack(boolean value);
        void skipPreCache(boolean value);
        void fixScreen(boolean value);
        void customPrint();
        void saveData();
        void serialPrinting();
    }

    public void setListener(SelectedOptionListener listener) {
        this.listener = listener;
    }

    public PrinterSettingsFragment() {}

    /**
     * Use this rather than the bare constructor. onCreateView reads these four keys from the
     * arguments, and a fragment built without setArguments has none to read. The key strings here
     * must match the ones read back in onCreateView.
     */
    public static PrinterSettingsFragment newInstance(boolean isSwitchCamera, boolean isFrontBack,
                                                      boolean ignorePreCache, boolean lockScreen) {
        PrinterSettingsFragment f = new PrinterSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSwitchCamera", isSwitchCamera);
        args.putBoolean("isFrontBack", isFrontBack);
        args.putBoolean("ignorePreCache", ignorePreCache);
        args.putBoolean("lockScreen", lockScreen);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_print_settings, container, false);

        layoutSwitchCamera = (LinearLayout) view.findViewById(R.id.layoutSwitchCamera);
        layoutFrontBack = (LinearLayout) view.findViewById(R.id.layoutFrontBack);
        layoutCustomPrint = (LinearLayout) view.findViewById(R.id.layoutCustomPrint);
        layoutSaveData = (LinearLayout) view.findViewById(R.id.layoutSaveData);
        layoutSerialPrinting = (LinearLayout) view.findViewById(R.id.layoutSerialPrinting);

        swLockScreen = (Switch) view.findViewById(R.id.swLockScreen);
        swSwitchCamera = (Switch) view.findViewById(R.id.swSwitchCamera);
        swFrontBack = (Switch) view.findViewById(R.id.swFrontBack);
        swSkipPreCache = (Switch) view.findViewById(R.id.swSkipPreCache);

        isSwitchCamera = getArguments().getBoolean("isSwitchCamera");
        isFrontBack = getArguments().getBoolean("isFrontBack");
        ignorePreCache = getArguments().getBoolean("ignorePreCache");
        lockScreen = getArguments().getBoolean("lockScreen");

        // States are applied before the change listeners are attached, so setting the initial
        // values does not call back into the listener.
        setStates();

        swLockScreen.setOnCheckedChangeListener(this);
        swSwitchCamera.setOnCheckedChangeListener(this);
        swFrontBack.setOnCheckedChangeListener(this);
        swSkipPreCache.setOnCheckedChangeListener(this);

        blurView = (BlurView) view.findViewById(R.id.blurView);
        blurView.setupWith(((PrinterActivity)getActivity()).coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);

        layoutCustomPrint.setOnClickListener(this);
        layoutSaveData.setOnClickListener(this);
        layoutSerialPrinting.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutCustomPrint:
                listener.customPrint();
                break;
            case R.id.layoutSaveData:
                listener.saveData();
                break;
            case R.id.layoutSerialPrinting:
                listener.serialPrinting();
                break;
            default:
                break;
        }
        // Re-applies the stored flags. Because setChecked only notifies when a switch's state
        // actually changes, switches that already match their flags trigger no callback.
        setStates();
    }

    public void setStates() {
        swFrontBack.setChecked(isFrontBack);
        swSwitchCamera.setChecked(isSwitchCamera);
        swSkipPreCache.setChecked(ignorePreCache);
        swLockScreen.setChecked(lockScreen);
    }
}
