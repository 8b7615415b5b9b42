/*
 * Kiosk main menu with three buttons, each labeled from the activity's text for a key, with a
 * string resource as fallback, and each loading its screen with ModeSelector as the screen being
 * left. The Register button's visibility follows the activity's form flag and is refreshed when
 * the view is created or whenever updateForm is called.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;

/**
 * The kiosk's main menu: scan a badge, register (when the event's printer has a form), search.
 */
public class PrinterModeSelectorFragment extends PrinterActivity.PrinterFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_printer_mode_selector, container, false);
        bind(view, R.id.buttonScan, "kioskScan", R.string.kiosk_scan, PrinterActivity.Screen.Camera);
        bind(view, R.id.buttonRegister, "kioskRegister", R.string.kiosk_register, PrinterActivity.Screen.Registration);
        bind(view, R.id.buttonSearch, "kioskSearch", R.string.kiosk_search, PrinterActivity.Screen.Search);
        return view;
    }

    private void bind(View view, int buttonID, String key, int fallback, final PrinterActivity.Screen screen) {
        TextView button = view.findViewById(buttonID);
        button.setText(activity.getTextForKey(key, getString(fallback)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadFragment(screen, PrinterActivity.Screen.ModeSelector);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateForm();
    }

    /**
     * Shows Register only when the event's printer has a registration form; safe before the view
     * exists.
     */
    public void updateForm() {
        // getView is null before onCreateView and after the view is destroyed, and activity may
        // not be set yet, so early calls do nothing.
        if (getView() != null && activity != null) {
            getView().findViewById(R.id.buttonRegister).setVisibility(activity.form ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Unlike the other kiosk screens, it does not handle Back itself and returns false.
        return false;
    }
}
