/*
 * Binds a list of Event objects to RecyclerView rows. Each row shows a name, a date range, an
 * online or physical place, a cover image and at most one status tag. The constructor builds two
 * fixed tags once, colored from app resources. onBindViewHolder picks one tag per event and then
 * passes the text and image work to the static eventBinder, which other code can call with its own
 * views. Row clicks go from ViewHolder.onClick to the listener handed to the holder when it was
 * created.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventsAdapter extends BaseRecyclerAdapter<Event, EventsAdapter.ViewHolder> {

    /**
     * Kept so TagView instances can be built at bind time; binding checks it for null before use.
     */
    private Activity activity;
    private final Tag tagOrganizer;
    private final Tag tagApproved;
    private GlobalContents globalContents;

    public EventsAdapter(Activity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
        this.activity = activity;
        // A tag color becomes "#" plus the hex of the ARGB int, so 0xFF2196F3 gives "#ff2196f3"
        // with the alpha byte first.
        int organizerColor = ContextCompat.getColor(activity, R.color.actionBarBackground);
        String organizerColorStr = "#" + Integer.toHexString(organizerColor);
        // Both tags pass 0 for their two numeric arguments and the person type; only the label and
        // the color differ.
        tagOrganizer = new Tag(0, 0, activity.getString(R.string.organizer), organizerColorStr, Tag.TYPE.person);
        int approvedColor = ContextCompat.getColor(activity, R.color.infoBoxGreen);
        String approvedColorStr = "#" + Integer.toHexString(approvedColor);
        tagApproved = new Tag(0, 0, activity.getString(R.string.approved), approvedColorStr, Tag.TYPE.person);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_events, parent, false);

        // The listener value current at creation is copied into the holder, so replacing it later
        // does not reach rows already created.
        return new EventsAdapter.ViewHolder(convertView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder eventsViewHolder, int position) {
        Event event = dataList.get(position);
        // Stored on the holder so code that receives the holder from a click can read the event
        // bound to that row.
        eventsViewHolder.event = event;

        // Admin events get the organizer tag and approved events the approved tag; admin wins when
        // both flags are set. Every branch clears the container first, because a recycled row
        // still holds the previous event's tag.
        if (eventsViewHolder.tagLayout != null && globalContents != null) {
            if (event.isAdmin()) {
                eventsViewHolder.tagLayout.removeAllViews();
                if (tagOrganizer != null && activity != null) {
                    // The tag is built with 100 dp converted to pixels by GlobalContents.
                    eventsViewHolder.tagLayout.addView(
                            TagView.createTag(
                                    activity,
                                    tagOrganizer,
                                    globalContents.dipToPixels(100)
                            )
                    );
                }
            } else if (event.isApproved()) {
                eventsViewHolder.tagLayout.removeAllViews();
                if (tagApproved != null && activity != null) {
                    eventsViewHolder.tagLayout.addView(
                            TagView.createTag(
                                    activity,
                                    tagApproved,
                                    globalContents.dipToPixels(100)
                            )
                    );
                }
            } else {
                eventsViewHolder.tagLayout.removeAllViews();
            }
        }

        // Text and cover filling is kept in the static method, so any caller gets the same
        // formatting.
        eventBinder(event, eventsViewHolder.imageLocation, eventsViewHolder.eventPlace, eventsViewHolder.eventName,
                eventsViewHolder.eventDuration, eventsViewHolder.eventCover, globalContents);
    }

    /**
     * Fills the given views from one event. Start and end arrive as strings of seconds since the
     * epoch and are multiplied by 1000 for Calendar. The text takes the form "MMM dd - MMM dd,
     * yyyy", with the year taken from the end date, and is upper-cased before display.
     * globalContents is used only when the event has a real cover.
     */
    public static void eventBinder(Event event, TextView imageLocation, TextView eventPlace, TextView eventName, TextView eventDuration, ImageView eventCover, GlobalContents globalContents) {
        String duration = "";
        try {
            Calendar dateBegin = Calendar.getInstance();
            dateBegin.setTimeInMillis(Long.parseLong(event.getDateBegin()) * 1000);
            Calendar dateEnd = Calendar.getInstance();
            dateEnd.setTimeInMillis(Long.parseLong(event.getDateEnd()) * 1000);
            SimpleDateFormat formatter = UTCDate.format("MMM dd");
            duration = formatter.format(dateBegin.getTime()) + " - " + formatter.format(dateEnd.getTime());
            formatter = UTCDate.format("yyyy");
            duration += ", " + formatter.format(dateEnd.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Non-presential events show the language icon string and the online label instead of an
        // address.
        if (!event.isPresential()) {
            imageLocation.setText(R.string.md_language);
            eventPlace.setText(R.string.online);
        } else {
            imageLocation.setText(R.string.md_place);
            eventPlace.setText(event.getAddress());
        }

        eventName.setText(event.getName());
        eventDuration.setText(duration.toUpperCase());

        // Skips the loader for an empty cover and for that default image path; the ImageView then
        // shows the default cover, not an earlier event's on a recycled row.
        if (!event.getCover().equals("images/512-InEvent-iOS.png") && !event.getCover().equals("")) {
            String url = event.getCover();
            // The loader is given event_cover as its third argument along with the URL and target
            // view.
            globalContents.getImageLoader(url, eventCover, R.drawable.event_cover);
        } else {
            eventCover.setImageResource(R.drawable.event_cover);
        }
    }

    /**
     * Caches the row's views, looked up once per inflated row, and forwards whole-row clicks to
     * the listener with itself as the argument.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;
        public Event event;

        public ProgressBar eventCoverProgress;
        public ImageView eventCover;
        public TextView eventName;
        public TextView eventDuration;
        public TextView imageLocation;
        public TextView eventPlace;

        public RowLayout layoutTags;
        public ViewGroup tagLayout;

        //Construtor que detecta qual o item da lista foi clicado
        public ViewHolder(View rowView, BaseRecyclerAdapter.OnClickListener<ViewHolder> itemListener) {
            super(rowView);
            rowView.setOnClickListener(this);

            onClickListener = itemListener;
            //pegando referências dos objetos por id
            eventName = (TextView) rowView.findViewById(R.id.textEventName);
            eventCoverProgress = (ProgressBar) rowView.findViewById(R.id.progressBar);
            eventDuration = (TextView) rowView.findViewById(R.id.textEventDuration);
            eventPlace = (TextView) rowView.findViewById(R.id.textEventPlace);
            eventCover = (ImageView) rowView.findViewById(R.id.imageEventCover);
            layoutTags = (RowLayout) rowView.findViewById(R.id.layoutTags);
            imageLocation = (TextView) rowView.findViewById(R.id.imageLocation);
            tagLayout = (ViewGroup) rowView.findViewById(R.id.tagLayout);
        }

        @Override
        public void onClick(View v) {
            // A click with no listener is ignored.
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }

        }
    }
}
