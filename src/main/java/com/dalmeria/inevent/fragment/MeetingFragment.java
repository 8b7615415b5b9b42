/*
 * Shows the details of one meeting held by the hosting MeetingSingleActivity: a title with the
 * other person's name, an underlined start–end time range, the place, and a list of guests.
 * onCreate copies the activity's shared meeting, user and global state into fields. After the
 * layout is inflated, onViewCreated calls draw, which fills the views. draw turns the meeting's
 * JSON guest array into adapter rows, skipping any guest whose entry cannot be read.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MeetingPeopleAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.UTCDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingFragment extends Fragment {

    private MeetingSingleActivity mainActivity;
    private GlobalContents globalContents;
    private Person user;
    private Meeting meeting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MeetingSingleActivity, or this cast throws. Its meeting must already
        // be set when this fragment is created, because it is read only once here.
        mainActivity = (MeetingSingleActivity) getActivity();

        globalContents = mainActivity.globalContents;
        user = mainActivity.user;
        meeting = mainActivity.meeting;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meeting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        draw(view);
    }

    private void draw(View view){

        TextView meetingName = (TextView) view.findViewById(R.id.meetingName);
        TextView meetingDuration = (TextView) view.findViewById(R.id.meetingDuration);
        TextView meetingPlace = (TextView) view.findViewById(R.id.meetingPlace);
        ListView listPeople = (ListView) view.findViewById(R.id.listPeople);

        // meeting.getPerson() must not be null here, or building the title fails.
        meetingName.setText(getString(R.string.text_meeting_with)+" "+meeting.getPerson().getName());

        // Meeting dates are stored in seconds
        Calendar dateBegin = Calendar.getInstance();
        // The long literal keeps the multiplication in long arithmetic, so a seconds value such as
        // 1500000000 becomes 1500000000000 ms without overflowing int.
        dateBegin.setTimeInMillis(meeting.getDateBegin()*1000L);
        Calendar dateEnd = Calendar.getInstance();
        dateEnd.setTimeInMillis(meeting.getDateEnd()*1000L);
        // Both ends use the same "HH:mm" formatter, so a meeting might read "09:00 ~ 10:30".
        SimpleDateFormat format = UTCDate.format("HH:mm");
        SpannableString content = new SpannableString(
                format.format(dateBegin.getTime())+" ~ "+format.format(dateEnd.getTime())
        );
        // A flag value of 0 applies the underline across the whole range, from the first character
        // to the end.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        meetingDuration.setText(content);
        meetingPlace.setText(meeting.getSpot());

        MeetingPeopleAdapter adapter = new MeetingPeopleAdapter(mainActivity, meeting);
        JSONArray guests = meeting.getGuests();
        List<MeetingPeopleAdapter.Data> dataList = new ArrayList<>();
        // Each guest object must have personID, personName, personImage and checkIn. A
        // JSONException on any key skips only that guest, because the row is added only after all
        // four reads succeed.
        for(int i=0; i<guests.length(); i++){
            try {
                JSONObject person = guests.getJSONObject(i);

                MeetingPeopleAdapter.Data data = new MeetingPeopleAdapter.Data();
                data.personID = person.getInt("personID");
                data.personName = person.getString("personName");
                data.personImage = person.getString("personImage");
                // Only the integer 1 counts as checked in; any other value gives false.
                data.checkIn = person.getInt("checkIn") == 1;

                dataList.add(data);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        // The rows are set on the adapter before it is attached, so the list appears fully filled
        // the first time it is drawn.
        adapter.setDataList(dataList);
        listPeople.setAdapter(adapter);

    }

}
