/*
 * Lists the signed-in user's chat conversations in the current event, one PersonChat row each, and
 * keeps them in the local database. onResume picks a source. If UpdateManager says the
 * "networking/chat" key is due, it asks for a network refresh by posting
 * PersonService.LoadChatListEvent; the reply arrives as PersonService.ChatListEvent. Otherwise it
 * posts LoadChatListFromBD, which is handled on a background thread and answered with
 * ChatLoadedFromBD on the main thread. Rows from the network are saved to the database as Person,
 * Chat and PersonChat records, so the database path can serve them later. The fragment listens on
 * the default EventBus from onViewCreated until onDestroyView.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.NetworkingChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingChatFragment extends Fragment
        implements RecyclerRefreshLayout.OnRefreshListener, NetworkingFragmentInterface{

    /**
     * Sent with every LoadChatListEvent this fragment posts.
     */
    public static final int CLASS_ID = 1;

    private GlobalContents globalContents;
    private DatabaseHelper dh;
    private Event event;
    private Person user;

    private NetworkingChatAdapter adapter;

    private RecyclerView peopleChatRecyclerView;
    private RecyclerRefreshLayout mPullToRefreshLayout;
    private View layoutNoChat;

    private Dao<Person, Integer> personDao;
    private Dao<PersonChat, Integer> personChatDao;
    private ToolbarActivity mainActivity;

    /**
     * Cached rows kept across view re-creation. The background database handler sets it only when
     * it is null or empty; the network handler replaces it on each reply.
     */
    private List<PersonChat> personChatList;

    /**
     * If the view has not been created yet, the adapter is null and the filter is dropped rather
     * than stored.
     */
    public void setTagFilter(List<Tag> tagFilter){
        if(adapter != null)
            adapter.setTagFilter(tagFilter, mainActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event and user are read once, so later changes in GlobalContents are not seen until
        // the fragment is created again.
        globalContents = GlobalContents.getGlobalContents(getActivity());
        dh = ContentHelper.getDbHelper(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
        mainActivity = (ToolbarActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networking_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutNoChat = view.findViewById(R.id.layoutNoChat);
        peopleChatRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mPullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

        RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        adapter = new NetworkingChatAdapter(mainActivity);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(peopleChatRecyclerView.getContext());
        peopleChatRecyclerView.setItemAnimator(new DefaultItemAnimator());
        peopleChatRecyclerView.setLayoutManager(linearLayoutManager);
        peopleChatRecyclerView.setAdapter(adapter);

        View actionNewChat = view.findViewById(R.id.buttonSendMessage);
        actionNewChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((NetworkingFragment) getParentFragment()).pager.setCurrentItem(1);
            }

        });

        // On first creation the list is null, so the empty panel shows until a load finishes. When
        // the view is re-created, the cached list decides.
        if(personChatList == null || personChatList.size() == 0)
            layoutNoChat.setVisibility(View.VISIBLE);
        else
            layoutNoChat.setVisibility(View.GONE);

        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<NetworkingChatAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, NetworkingChatAdapter.ViewHolder holder) {
                // Opening a conversation also marks its last chat as viewed, saves it, and redraws
                // the list at once. getLastChat() must not be null.
                PersonChat personChat = holder.data;

                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("personID", personChat.getPerson().getPersonID());
                getActivity().startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());

                Chat chat = personChat.getLastChat();
                chat.setViewed(true, user.getTokenID(), event, mainActivity);
                chat.saveToBD(mainActivity);
                adapter.notifyDataSetChanged();
                mainActivity.tracking.track(new Tracking.Data(event.getEventID(),
                        "action/person/message", user.getPersonID(), new Date().getTime()));
            }
        });

        // Registered with every view creation, and unregistered when the view is destroyed.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Both DAOs are fetched here, before either load path runs, because both the database
            // query and the network handler use them.
            personDao = dh.getPersonDao();
            personChatDao = dh.getPersonChatDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // When a refresh is due, it runs 250 ms later on the main thread through a Handler, not
        // immediately inside onResume.
        if(UpdateManager.shouldUpdate("networking/chat", getActivity(), 75000)){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 250);
        }else{
            EventBus.getDefault().post(new LoadChatListFromBD());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatNewMessage(ChatActivity.NewMessageInChat e){
        // A message sent or received in ChatActivity triggers a full network reload of the list.
        onRefresh();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void loadChatListFromBD(LoadChatListFromBD e){
        // This runs on an EventBus background thread. It queries only when nothing is cached:
        // PersonChat rows for the current event_id, newest first (ascending=false). A non-empty
        // cache is posted back unchanged.
        if(personChatList == null || personChatList.size()==0)
            try {
                QueryBuilder<PersonChat, Integer> queryBuilder = personChatDao.queryBuilder();
                Where<PersonChat, Integer> where = queryBuilder.where();
                where.eq("event_id", event.getEventID());
                queryBuilder.setWhere(where);

                queryBuilder.orderBy("date", false);
                personChatList = queryBuilder.query();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

        // This is posted even when the query fails. A list that is still null then shows the
        // network-error snackbar in the main-thread handler.
        EventBus.getDefault().post(new ChatLoadedFromBD(personChatList));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running spinner, since the reply may be handled after the user has left the
        // screen.
        if(mPullToRefreshLayout != null)
            mPullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated, so bus handlers no longer touch views
        // that have been destroyed.
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onRefresh() {
        // Serves as both the pull-to-refresh callback and the refresh trigger used by onResume and
        // new-message events.
        EventBus.getDefault().post(new PersonService.LoadChatListEvent(user, event, CLASS_ID));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadChatList(PersonService.ChatListEvent e){
        // A null body counts as a network failure, and the cached list is left as it was. The
        // spinner is stopped in both branches.
        if(e.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }else{
            loadChatListOnRecycler(e);
        }

        mPullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadChatList(ChatLoadedFromBD e){

        // A null list from the database path shows the same network-error snackbar.
        if(e.personChatList==null)
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        else
            addPersonListToAdapter(e.personChatList);

        mPullToRefreshLayout.setRefreshing(false);
    }

    private void loadChatListOnRecycler(PersonService.ChatListEvent e) {
        // Builds a new list that replaces the cache, so rows from earlier loads that are missing
        // from this reply disappear.
        personChatList = new ArrayList<PersonChat>();

        Person lead;
        Chat chat;
        for(JsonResponse record:e.response.body()){
            JsonObject lastChatObject = record.self.getAsJsonObject("lastChat");
            try {
                lead = personDao.queryForId(record.self.get("personID").getAsInt());
                // A person not yet in the database is created from the record's personID, name and
                // image, then saved before the chat refers to them.
                if(lead==null){
                    lead = new Person();
                    lead.setPersonID(record.self.get("personID").getAsInt());
                    lead.setName(record.self.get("name").getAsString());
                    lead.setImage(record.self.get("image").getAsString());
                    lead.saveToBD(mainActivity);
                }

                // The direction comes from lastChat.senderID. If lead is 42 and senderID is 42,
                // lead is the sender and user the receiver; any other sender reverses them. viewed
                // is true only for the string "1".
                if(lastChatObject.get("senderID").getAsInt()==lead.getPersonID())
                    chat =
                            new Chat(lastChatObject.get("chatID").getAsInt(), lead, user,
                                    lastChatObject.get("message").getAsString(),
                                    lastChatObject.get("date").getAsLong(),
                                    lastChatObject.get("viewed").getAsString().equals("1"),
                                    record.self.get("unreadMessages").getAsInt());
                else
                    chat =
                            new Chat(lastChatObject.get("chatID").getAsInt(), user, lead,
                                    lastChatObject.get("message").getAsString(),
                                    lastChatObject.get("date").getAsLong(),
                                    lastChatObject.get("viewed").getAsString().equals("1"),
                                    record.self.get("unreadMessages").getAsInt());
                chat.saveToBD(getActivity());

                // Saving the PersonChat with the event lets the later event_id query in
                // loadChatListFromBD find it. A record that raises SQLException is skipped.
                PersonChat personChat = new PersonChat(lead, chat, event);
                personChat.saveToBD(getActivity());
                personChatList.add(personChat);


            }catch (SQLException e1) {
                e1.printStackTrace();
            }
        }

        addPersonListToAdapter(personChatList);
    }

    private void addPersonListToAdapter(List<PersonChat> personChatList){
        // Shows the empty panel for a zero-length list and hides it otherwise, then hands the rows
        // to the adapter.
        if(personChatList.size()==0)
            layoutNoChat.setVisibility(View.VISIBLE);
        else
            layoutNoChat.setVisibility(View.GONE);
        adapter.setDataList(personChatList);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return peopleChatRecyclerView;
    }

    /**
     * Marker events: the first asks for a database load, and the second carries the result, which
     * may be null, back to the main thread.
     */
    public static class LoadChatListFromBD{}

    public static class ChatLoadedFromBD{
        final List<PersonChat> personChatList;
        public ChatLoadedFromBD(List<PersonChat> personChatList){
            this.personChatList = personChatList;
        }
    }
}
