/*
 * Lists the people of one meeting with their check-in status, and lets the signed-in user check in
 * themselves, or anyone if they are an admin. Tapping the check-in control opens a confirmation
 * dialog. On Yes it sends the request through the Meeting, naming the person only when the user is
 * an admin. The response callback handles three outcomes. On HTTP 200 it marks the row's Data,
 * sets checkIn to "1" on the matching guest in the meeting's JSON guest array, saves the meeting
 * locally and shows a success snackbar. On 403 or any other failure it shows an error instead. The
 * list is refreshed after every response.
 */
package com.dalmeria.inevent.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingPeopleAdapter extends BaseAdapter {

    private ToolbarActivity activity;
    private List<Data> dataList;
    private Meeting meeting;
    /**
     * Read once at construction; its ID and admin flag decide where the check-in control appears
     * and which request is sent.
     */
    private Person user;
    private GlobalContents globalContents;

    public MeetingPeopleAdapter(ToolbarActivity activity, Meeting meeting) {
        this.activity = activity;
        this.meeting = meeting;
        this.dataList = new ArrayList<>();
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.user = this.globalContents.getAuthenticatedUser();
    }

    /**
     * Row model; checkIn is flipped to true in place after a successful request.
     */
    public static class Data {
        public int personID;
        public String personName;
        public String personImage;
        public boolean checkIn;
    }

    /**
     * Keeps the given list by reference and redraws.
     */
    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // There is no holder here, so every bind repeats the four view lookups on the new or
        // reused row.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.adapter_meeting_people, viewGroup, false);
        }

        TextView name = (TextView) view.findViewById(R.id.name);
        TextView iconStatus = (TextView) view.findViewById(R.id.iconStatus);
        ImageView personPicture = (ImageView) view.findViewById(R.id.personPicture);
        TextView personCheckIn = (TextView) view.findViewById(R.id.personCheckIn);

        final Data data = dataList.get(i);
        name.setText(data.personName);

        // A non-admin sees the control only on their own row. E.g. user 7 viewing person 9 gets it
        // hidden, while an admin sees it on every row not yet checked in.
        if (data.personID != user.getPersonID() && !user.isAdmin()) {
            personCheckIn.setVisibility(View.GONE);
        }else {
            if (!data.checkIn) {
                personCheckIn.setVisibility(View.VISIBLE);
                // Fires on ACTION_UP; returning false leaves the touch unconsumed so normal
                // handling goes on. The listener is replaced each time the row is bound.
                personCheckIn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            checkIn(i);
                        }
                        return false;
                    }
                });
            } else {
                personCheckIn.setVisibility(View.GONE);
            }
        }

        // The icon shows a green check or a red close based only on Data.checkIn.
        if (data.checkIn) {
            iconStatus.setText(R.string.md_check);
            iconStatus.setBackgroundResource(R.drawable.label_rounded_green);
        } else {
            iconStatus.setText(R.string.md_close);
            iconStatus.setBackgroundResource(R.drawable.label_rounded_red);
        }
        this.globalContents.getImageLoader(data.personImage, personPicture, data.personName);

        return view;
    }

    /**
     * Reads the Data at the tapped position; the object is captured, so the callback updates it
     * even if the list is replaced before the response arrives.
     */
    private void checkIn(int i) {
        final Data data = dataList.get(i);
        AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                .setTitle(R.string.text_check_in)
                .setMessage(String.format(activity.getString(R.string.text_check_in_confirm), data.personName))
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Delegate request = new Delegate() {
                            @Override
                            public void requestResults(boolean hasInternet, retrofit2.Response<String> response, JSONObject jsonObject, String error) {
                                // Without a connection, only the network-error snackbar is shown
                                // and no state changes.
                                if (hasInternet) {
                                    if (response.code() == 200) {
                                        data.checkIn = true;

                                        // Finds the first guest whose personID matches and stores
                                        // "1" as a string. A JSONException on one entry is printed
                                        // and the loop moves on, and the array is then written
                                        // back and saved.
                                        JSONArray guests = meeting.getGuests();
                                        for (int i = 0; i < guests.length(); i++) {
                                            try {
                                                if (guests.getJSONObject(i).getInt("personID") == data.personID) {
                                                    guests.getJSONObject(i).put("checkIn", "1");
                                                    break;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        meeting.setGuests(guests);
                                        meeting.saveToBD(activity);

                                        SnackbarHelper.success(activity.coordinatorLayout, R.string.snackbar_text_youve_just_checked_in);
                                    } else if (response.code() == 403) {
                                        SnackbarHelper.error(activity.coordinatorLayout, R.string.snackbar_text_you_cant_checkin_now);
                                    } else {
                                        SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                                    }
                                } else {
                                    SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                                }
                                // Runs for every outcome, so a successful row rebinds with a check
                                // mark and no control.
                                notifyDataSetChanged();
                            }

                            @Override
                            public Context getContext() {
                                return null;
                            }
                        };
                        // Admins check in the chosen person by ID; others send only their token,
                        // which matches getView showing them the control only on their own row.
                        if (user.isAdmin()) {
                            meeting.checkIn(user.getTokenID(), data.personID, new DefAPI(request));
                        } else {
                            meeting.checkIn(user.getTokenID(), new DefAPI(request));
                        }
                    }
                })
                .setNegativeButton(R.string.buttonNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alert.create().show();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the person's ID as the stable row ID.
        return dataList.get(position).personID;
    }
}
