/*
 * Builds one RadioButton per Option and keeps each Option's checked flag in step with its button,
 * so checking one unchecks the rest. setOptionList replaces the list and rebuilds the children.
 * check() then pairs each option with the child at the same index and tells the listener which
 * option was chosen.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of options of which one can be checked.
 */
public class RadioListView extends LinearLayout {

    public static class Option {
        public String value;
        public String text;
        public boolean checked;

        public Option(String value, String text) {
            this(value, text, false);
        }

        public Option(String value, String text, boolean checked) {
            this.value = value;
            this.text = text;
            this.checked = checked;
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChange(Option option);
    }

    /**
     * Starts empty rather than null. setOptionList keeps the caller's list itself, and check()
     * writes the checked flags of its Option objects in place.
     */
    private List<Option> optionList = new ArrayList<>();
    private OnCheckedChangeListener onCheckedChangeListener;

    public RadioListView(Context context) {
        this(context, null);
    }

    public RadioListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void setOptionList(List<Option> optionList) {
        this.optionList = optionList;
        // Old buttons are removed so that child index i matches option i, which check() depends
        // on.
        removeAllViews();
        for (final Option option : optionList) {
            RadioButton button = new RadioButton(getContext());
            button.setText(option.text);
            // The initial state is set before the listener is attached, so an option that starts
            // checked fires no onCheckedChange and unchecks nothing.
            button.setChecked(option.checked);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Uncheck events are ignored. check() unchecks the other buttons itself, and
                    // those calls come back here with false, so the handler does not recurse.
                    if (isChecked) {
                        check(option);
                    }
                }
            });
            addView(button);
        }
    }

    private void check(Option checkedOption) {
        for (int i = 0; i < optionList.size(); i++) {
            Option option = optionList.get(i);
            // Options are matched by identity (==), so two Options with equal values and texts
            // remain separate. The listener runs only after every button is updated.
            option.checked = option == checkedOption;
            ((RadioButton) getChildAt(i)).setChecked(option.checked);
        }
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChange(checkedOption);
        }
    }
}
