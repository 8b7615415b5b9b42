/*
 * Feeds a ListView with networking search results as one flat list of rows: an optional chats
 * section and a people section, each preceded by a header string. build() recomputes that flat
 * list from the stored chats, people and current query after every change, then refreshes the
 * view. getView tells headers from result rows by type, a String being a header. Tapping a chat
 * row reports the person and the last chat, while tapping a person row reports only the person, to
 * the listener set with setOnClickListener.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results of the networking screen, for HeaderListView: a section of chats (when shown)
 * and a section of people, each under its header row.
 */
public class NetworkingSearchAdapter extends BaseAdapter {
    /**
     * A String in rows is a header and anything else a result row; getViewTypeCount must stay at 2
     * to match these two values.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    public interface OnClickListener {
        void onChatClick(Person person, Chat chat);

        void onPersonClick(Person person);
    }

    private final Context context;
    /**
     * Fixed at construction; when false, chatList is kept but never shown.
     */
    private final boolean showChats;
    private OnClickListener onClickListener;
    private List<PersonChat> chatList = new ArrayList<>();
    private List<Person> peopleList = new ArrayList<>();
    /**
     * The flat list actually displayed, mixing header Strings with PersonChat and Person rows;
     * build() rebuilds it wholesale.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Kept lower-cased; an empty query matches every name, since every string contains the empty
     * string.
     */
    private String query = "";
    /**
     * Whether people are filtered by the query here too; when false, the people list is shown as
     * given.
     */
    private boolean local;

    public NetworkingSearchAdapter(Context context, boolean showChats) {
        this.context = context;
        this.showChats = showChats;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setChatList(List<PersonChat> chatList) {
        this.chatList = chatList == null ? new ArrayList<PersonChat>() : chatList;
        build();
    }

    public void setPeopleList(List<Person> peopleList) {
        // Copied so that addPeopleList can append without altering the caller's list; peopleList
        // must not be null here, unlike the argument of setChatList.
        this.peopleList = new ArrayList<>(peopleList);
        build();
    }

    public void addPeopleList(List<Person> peopleList) {
        // Appends to the held copy; a person already present is added again.
        this.peopleList.addAll(peopleList);
        build();
    }

    /**
     * Counts every person held, before any query filter, so it reflects how many have been loaded
     * rather than how many are shown.
     */
    public int countPeopleList() {
        return peopleList.size();
    }

    /**
     * Chats are matched on the person's name; people too when local (offline results), the
     * server having filtered them otherwise.
     */
    public void setSearchFilter(String query, boolean local) {
        // Lower-cased both here and in matches, so the comparison ignores case: "OR" becomes "or"
        // and matches a name containing "Or".
        this.query = query == null ? "" : query.toLowerCase();
        this.local = local;
        build();
    }

    private boolean matches(Person person) {
        // A null person never matches, so a chat without a person is left out of the chats
        // section.
        return person != null && person.getName().toLowerCase().contains(query);
    }

    private void build() {
        // Cleared first, so every call rebuilds all rows from scratch rather than adding to them.
        rows.clear();
        if (showChats) {
            List<PersonChat> chats = new ArrayList<>();
            for (PersonChat chat : chatList) {
                if (matches(chat.getPerson())) {
                    chats.add(chat);
                }
            }
            // A header is added only above a non-empty section, so no header stands alone; with no
            // matching chats, the people header comes first.
            if (!chats.isEmpty()) {
                rows.add(context.getString(R.string.ChatList));
                rows.addAll(chats);
            }
        }
        List<Person> people = new ArrayList<>();
        for (Person person : peopleList) {
            // With local false, every person is kept, whatever the query.
            if (!local || matches(person)) {
                people.add(person);
            }
        }
        if (!people.isEmpty()) {
            rows.add(context.getString(R.string.PeopleList));
            rows.addAll(people);
        }
        // Example: with showChats true, two matching chats and three people give a header, two
        // chats, a header and three people, so getCount is 7.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof String ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked.
        return getItemViewType(position) == TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        if (row instanceof String) {
            // ListView recycles views by item view type, so a header normally gets back a header
            // TextView; the instanceof check inflates a fresh one otherwise.
            TextView header = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) LayoutInflater.from(context).inflate(R.layout.adapter_section_header, parent, false);
            header.setText((String) row);
            return header;
        }

        // A recycled convertView here comes from a result row, so it already has the search row
        // layout.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.adapter_networking_search, parent, false);
        final Person person;
        final Chat chat;
        // For a chat row, the headline below shows the last message instead of the person's
        // headline.
        if (row instanceof PersonChat) {
            person = ((PersonChat) row).getPerson();
            chat = ((PersonChat) row).getLastChat();
        } else {
            person = (Person) row;
            chat = null;
        }
        ((TextView) view.findViewById(R.id.name)).setText(person.getName());
        ((TextView) view.findViewById(R.id.headline)).setText(chat != null ? chat.getMessage() : person.getHeadline());
        GlobalContents.getGlobalContents(context).getImageLoader(person.getImage(), (ImageView) view.findViewById(R.id.personPicture), person.getName());
        // Set anew on every call so the click reports the person and chat of the row this recycled
        // view now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no listener is set.
                if (onClickListener == null) {
                    return;
                }
                if (chat != null) {
                    onClickListener.onChatClick(person, chat);
                } else {
                    onClickListener.onPersonClick(person);
                }
            }
        });
        return view;
    }
}
