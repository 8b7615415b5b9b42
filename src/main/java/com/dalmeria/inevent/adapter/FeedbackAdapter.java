/*
 * Renders a ListView of feedback questions. Depending on its TYPE, each Data item is shown as a
 * yes/no radio group, a rating bar, a free-text field or a radio list of options. Answers are
 * written straight into the Data objects' value strings, so reading getDataList after editing
 * gives the answers. A row view is reused across questions: its holder lives in the view tag, and
 * each getView detaches the previous question's listeners before attaching new ones bound to the
 * current Data. The text field keeps one permanent watcher, which forwards to whatever
 * OnTextChangedListener the current bind installed.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.view.RadioListView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends BaseAdapter {

    private Activity activity;

    public FeedbackAdapter(Activity activity) {
        this.activity = activity;
    }

    public enum TYPE {
        BOOL,
        INTEGER,
        TEXT,
        MULTIPLE,
        SELECT
    }

    /**
     * One question. value holds the answer as text: "1" or "0" for BOOL, a whole number for
     * INTEGER, free text for TEXT. It must be non-null for those three types because getView calls
     * equals or parseFloat on it. options must be non-null for MULTIPLE and SELECT.
     */
    public static class Data {
        public TYPE type;
        public int feedbackID;
        public String title;
        public String value;
        public boolean required;
        public List<Option> options;
    }

    /**
     * toString returns the display text, so the option reads correctly wherever it is turned into
     * a string.
     */
    public static class Option {
        public int feedbackOptionID;
        public String feedbackOptionText;

        @Override
        public String toString() {
            return feedbackOptionText;
        }
    }

    private List<Data> dataList = new ArrayList<>();

    /**
     * This indirection lets the single TextWatcher added at inflation write into whichever Data
     * the row is currently showing.
     */
    private abstract class OnTextChangedListener {
        public abstract void onChanged(String s);
    }

    private class ViewHolder {
        public TextView answerTitle;
        public EditText answerText;
        public RadioGroup answerBool;
        public RatingBar answerInteger;
        public RadioListView answersOptions;
        public OnTextChangedListener onTextChangedListener;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;

        // Inflation and watcher setup run only for a new row; a recycled row gets its holder back
        // from the view tag.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.adapter_feedback, null);
            holder = new ViewHolder();

            holder.answerTitle = view.findViewById(R.id.answerTitle);
            holder.answerText = view.findViewById(R.id.answerText);
            holder.answerInteger = view.findViewById(R.id.answerInteger);
            holder.answerBool = view.findViewById(R.id.answerBool);
            holder.answersOptions = view.findViewById(R.id.answersOptions);

            holder.answerText.addTextChangedListener(new TextWatcher() {

                // The text before the current edit; afterTextChanged compares lengths with it to
                // tell an insert from a deletion.
                private String previous = "";

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    previous = charSequence.toString();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int start = holder.answerText.getSelectionStart();
                    int end = holder.answerText.getSelectionEnd();

                    if (editable != null && previous != null) {
                        // The watcher is detached while the caret is moved and reattached right
                        // after, so the selection change runs without re-entering this method.
                        holder.answerText.removeTextChangedListener(this);
                        // On insert, a caret at the end stays at the end, otherwise it stays where
                        // the edit left it. On deletion, a selected range sends the caret to the
                        // end, a caret past 0 stays, and a caret at 0 goes to the end. For
                        // example, deleting the only character leaves length 0, caret 0.
                        if (editable.toString().length() > previous.length()) {
                            // Add character
                            if (start == editable.length()) {
                                holder.answerText.setSelection(editable.length());
                            } else if (start < editable.length()) {
                                holder.answerText.setSelection(start);
                            }
                        } else {
                            // Delete character
                            if (start < end) {
                                holder.answerText.setSelection(editable.length());
                            } else if (start == end && start > 0) {
                                holder.answerText.setSelection(start);
                            } else if (start == end && start == 0) {
                                holder.answerText.setSelection(editable.length());
                            }
                        }
                        holder.answerText.addTextChangedListener(this);
                    }

                    // Forwards the full text after every edit. The holder's listener is null on
                    // non-text rows, so their Data is left unchanged.
                    if (holder.onTextChangedListener != null && editable != null) {
                        holder.onTextChangedListener.onChanged(editable.toString());
                    }
                }

            });

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Data data = dataList.get(position);

        holder.answerText.requestFocusFromTouch();
        holder.answerTitle.setText(data.title);
        // Each branch sets the visibility of all four answer views, since a recycled row may have
        // shown another type before.
        switch (data.type) {
            case BOOL:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.VISIBLE);
                holder.answersOptions.setVisibility(View.GONE);
                // Reset listeners
                holder.answerInteger.setOnRatingBarChangeListener(null);
                holder.answerBool.setOnCheckedChangeListener(null);
                // Any value other than "1", including "0" or "", selects No.
                if (data.value.equals("1")) {
                    holder.answerBool.check(R.id.radioYes);
                } else {
                    holder.answerBool.check(R.id.radioNo);
                }

                holder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Stores "1" for the Yes button and "0" for any other checked id.
                        data.value = i == R.id.radioYes ? "1" : "0";
                    }
                });
                holder.onTextChangedListener = null;
                break;
            case INTEGER:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.VISIBLE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.GONE);
                // Reset listeners
                holder.answerBool.setOnCheckedChangeListener(null);
                holder.answerInteger.setOnRatingBarChangeListener(null);
                holder.answerInteger.setRating(Float.parseFloat(data.value));

                holder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                        // The int cast truncates, so 3.5 stars is stored as "3".
                        data.value = String.valueOf((int)v);
                    }
                });
                holder.onTextChangedListener = null;
                break;
            case TEXT:
                holder.answerText.setVisibility(View.VISIBLE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.GONE);

                // Reset listeners
                holder.answerInteger.setOnRatingBarChangeListener(null);
                holder.answerBool.setOnCheckedChangeListener(null);
                // Installed before the setText below, so that setText reaches onChanged and writes
                // the shown text back into data.value; a stored "0" therefore becomes "" once the
                // row is bound.
                holder.onTextChangedListener = new OnTextChangedListener() {
                    @Override
                    public void onChanged(String s) {
                        data.value = s;
                    }
                };

                if (data.value.equals("0"))
                    holder.answerText.setText("");
                else
                    holder.answerText.setText(data.value);
                break;
            case MULTIPLE:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.VISIBLE);

                // Each option becomes a RadioListView.Option keyed by its feedbackOptionID as a
                // string, so ID 7 gives the key "7".
                List<RadioListView.Option> optionList = new ArrayList<>();
                for (FeedbackAdapter.Option option : data.options) {
                    optionList.add(new RadioListView.Option(
                            String.valueOf(option.feedbackOptionID),
                            option.feedbackOptionText
                    ));
                }

                // Set before setOptionList, replacing the listener the recycled row had for its
                // previous question.
                holder.answersOptions.setOnCheckedChangeListener(new RadioListView.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(RadioListView.Option option) {
                        Log.d("AAA", option.text);
                    }
                });

                holder.answersOptions.setOptionList(optionList);
                break;
            case SELECT:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.VISIBLE);

                // Built the same way as for MULTIPLE.
                List<RadioListView.Option> selectOptionList = new ArrayList<>();
                for (FeedbackAdapter.Option option : data.options) {
                    selectOptionList.add(new RadioListView.Option(
                            String.valueOf(option.feedbackOptionID),
                            option.feedbackOptionText
                    ));
                }

                holder.answersOptions.setOnCheckedChangeListener(new RadioListView.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(RadioListView.Option option) {
                        Log.d("AAA", option.text);
                    }
                });

                holder.answersOptions.setOptionList(selectOptionList);
                break;
        }

        return view;
    }

    /**
     * Returns the held list itself, so answers edited in rows are visible to the caller through
     * it.
     */
    public List<Data> getDataList() {
        return dataList;
    }

    /**
     * Keeps the caller's list by reference and redraws; later changes made directly to that list
     * need another notifyDataSetChanged.
     */
    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row ID is the question's feedbackID.
        return dataList.get(i).feedbackID;
    }

}
