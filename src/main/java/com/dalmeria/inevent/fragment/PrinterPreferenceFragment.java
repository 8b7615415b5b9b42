package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalmeria.inevent.PrinterActivity;

/**
 * The kiosk's Preference screen (PrinterActivity.Screen.Preference); nothing opens it, and it
 * shows nothing of its own. Back returns to the main menu.
 */
public class PrinterPreferenceFragment extends PrinterActivity.PrinterFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // An empty view, so the container still gets something to show.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed, and it returns to the main menu, naming Preference as the screen left.
        activity.loadFragment(PrinterActivity.Screen.ModeSelector, PrinterActivity.Screen.Preference);
        return true;
    }
}
