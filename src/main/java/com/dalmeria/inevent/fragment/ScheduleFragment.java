/*
 * Shows the event's lectures in a RecyclerView backed by one shared list, loaded through
 * LectureService over EventBus and, when the server gives nothing, from the local lecture table.
 * onLectureList and loadFromBD both clear and refill that list and then call show, so the adapter
 * reads whatever the last of them left. In normal mode a row opens a popup for the lecture's
 * materials or quizzes and its button toggles enrollment through LectureBinder, saving the new
 * state locally; in selector mode the row passes the lecture to the host activity.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.LectureBinder;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.LectureService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * The event's activities (all, or the user's own with "enrolled"), with enrolling and leaving; a
 * tap on one offers its materials and quizzes.
 * In selector mode ("activitySelectorMode") a tap hands the activity to the host's
 * OnScheduleItemSelected instead.
 */
public class ScheduleFragment extends InEventFragment implements InEventTab {

    public interface OnScheduleItemSelected {
        void onItemSelected(SortableModel model);
    }

    /**
     * Both come from the arguments once, in onCreate; enrolled limits the list to the user's
     * lectures and picks the MYSCHEDULE tab type.
     */
    private boolean selectorMode;
    private boolean enrolled;
    /**
     * Captured in onCreate and reused for every load; a user or event changed later in
     * GlobalContents is not seen until the fragment is created again.
     */
    private Person user;
    private Event event;
    /**
     * Shared by the adapter and both loaders; changes appear only after show or another
     * notifyDataSetChanged.
     */
    private final List<Lecture> lectures = new ArrayList<>();
    private RecyclerView.Adapter<LectureHolder> adapter;
    private TextView textEmpty;

    public static ScheduleFragment newInstance(Bundle bundle) {
        ScheduleFragment fragment = new ScheduleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments act like an empty bundle, so both modes default to off.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        selectorMode = args.getBoolean("activitySelectorMode", false);
        enrolled = args.getBoolean("enrolled", false);
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textEmpty = view.findViewById(R.id.textEmpty);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecyclerView.Adapter<LectureHolder>() {
            @Override
            public LectureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new LectureHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_schedule, parent, false));
            }

            @Override
            public void onBindViewHolder(LectureHolder holder, int position) {
                holder.bind(lectures.get(position));
            }

            @Override
            public int getItemCount() {
                return lectures.size();
            }
        };
        recyclerView.setAdapter(adapter);

        // In selector mode the action bar title becomes the "activityTitle" argument when both the
        // argument and the action bar exist.
        if (selectorMode && getArguments().getString("activityTitle") != null
                && ((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(getArguments().getString("activityTitle"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        // Registered before posting, so the list or error reply can reach this fragment;
        // onTabReSelect posts the same request.
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, event, enrolled));
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLectureList(LectureService.LectureMeetingListEvent ev) {
        Response<List<JsonResponse>> response = ev.response;
        // No body, as with an error status, falls back to the lectures already saved on the
        // device.
        if (response.body() == null) {
            loadFromBD();
            return;
        }
        lectures.clear();
        for (JsonResponse record : response.body()) {
            Lecture lecture = new Lecture(record.self);
            // Records with activityID 0 are dropped.
            if (lecture.getActivityID() != 0) {
                lectures.add(lecture);
            }
        }
        show();
        // When the event asks for it, a save request follows, given the application context, which
        // outlives this fragment.
        if (ev.autoSave) {
            // The user's schedule: stored with the alarms of its notifications.
            EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(response, true, user, event,
                    getActivity().getApplicationContext()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLectureError(LectureService.LectureErrorEvent ev) {
        loadFromBD();
    }

    private void loadFromBD() {
        lectures.clear();
        try {
            // Stored lectures of this event, sorted by dateBegin ascending; eventID is compared as
            // a string.
            for (Lecture lecture : ContentHelper.getDbHelper(getActivity()).getLectureDao().queryBuilder().orderBy("dateBegin", true)
                    .where().eq("eventID", String.valueOf(event.getEventID())).query()) {
                // For the user's own schedule only lectures with approved "1" are kept; the full
                // schedule keeps them all.
                if (!enrolled || lecture.getApproved().equals("1")) {
                    lectures.add(lecture);
                }
            }
        } catch (SQLException e) {
            // query() fails before anything is added, so on a database error the list stays empty
            // and the empty text shows.
            e.printStackTrace();
        }
        show();
    }

    private void show() {
        textEmpty.setVisibility(lectures.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void onLectureClick(final Lecture lecture, final LectureHolder holder) {
        // The lecture goes to the host only if it implements OnScheduleItemSelected; otherwise the
        // tap does nothing.
        if (selectorMode) {
            if (getActivity() instanceof OnScheduleItemSelected) {
                ((OnScheduleItemSelected) getActivity()).onItemSelected(lecture);
            }
            return;
        }
        LectureBinder.doBind(lecture, user, (ToolbarActivity) getActivity(), new LectureBinder.BindCallback() {
            @Override
            public void startLoading() {
                // The button stays disabled from start to finish of the request, so a second tap
                // cannot send another one meanwhile.
                holder.buttonBind.setEnabled(false);
            }

            @Override
            public void onInitBind() {
            }

            @Override
            public void onSuccess(Response<JsonResponse> response) {
                // Toggles locally instead of fetching again: "1" becomes "0", and any other value
                // becomes "1"; the change is written to the local table so the offline list
                // matches.
                lecture.setApproved(lecture.getApproved().equals("1") ? "0" : "1");
                try {
                    ContentHelper.getDbHelper(getActivity()).getLectureDao().createOrUpdate(lecture);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestSucceed() {
                // Redraws rows so the button text follows the new approved value; on the user's
                // own schedule a lecture left this way stays listed until the next load.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void finishLoading() {
                holder.buttonBind.setEnabled(true);
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * A lecture's own screens: its materials and its quizzes.
     */
    private void openLecture(final Lecture lecture, View anchor) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        popup.getMenuInflater().inflate(R.menu.lecture, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Stored as current before the screen starts, since QuizFragment loads the quizzes
                // of the current lecture from GlobalContents.
                GlobalContents.getGlobalContents(getActivity()).setCurrentLecture(lecture);
                // Any item other than materials opens the quizzes.
                startActivity(new Intent(getActivity(), item.getItemId() == R.id.action_materials ? MaterialsActivity.class : QuizActivity.class));
                return true;
            }
        });
        popup.show();
    }

    private class LectureHolder extends RecyclerView.ViewHolder {
        final TextView textName;
        final TextView textTime;
        final TextView textPlace;
        final TextView buttonBind;

        LectureHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.textName);
            textTime = itemView.findViewById(R.id.textTime);
            textPlace = itemView.findViewById(R.id.textPlace);
            buttonBind = itemView.findViewById(R.id.buttonBind);
        }

        void bind(final Lecture lecture) {
            Context context = itemView.getContext();
            textName.setText(lecture.getName());
            // dateBegin and dateEnd are taken as seconds and multiplied by 1000 for Date's
            // milliseconds; the end shows only hours and minutes, so a lecture from 14:00 to 15:30
            // reads as its day and "14:00 - 15:30".
            textTime.setText(UTCDate.format("MMM dd, HH:mm").format(new Date(lecture.getDateBegin() * 1000))
                    + " - " + UTCDate.format("HH:mm").format(new Date(lecture.getDateEnd() * 1000)));
            textPlace.setText(lecture.getPlace());
            buttonBind.setVisibility(selectorMode ? View.GONE : View.VISIBLE);
            buttonBind.setText(lecture.getApproved().equals("1") ? context.getString(R.string.action_unenroll)
                    : context.getString(R.string.action_enroll));
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLectureClick(lecture, LectureHolder.this);
                }
            };
            buttonBind.setOnClickListener(click);
            // In selector mode the whole row selects the lecture through the same click as the
            // hidden button; otherwise the row opens the lecture's popup and only the button
            // changes enrollment.
            if (selectorMode) {
                itemView.setOnClickListener(click);
            } else {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLecture(lecture, v);
                    }
                });
            }
        }
    }

    @Override
    public Tab.Type getType() {
        // Tells the tab host which tab this instance is, from the enrolled argument.
        return enrolled ? Tab.Type.MYSCHEDULE : Tab.Type.SCHEDULE;
    }

    @Override
    public void onTabReSelect() {
        // Reloads with the same user, event and filter captured in onCreate.
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, event, enrolled));
    }
}
