/*
 * Shows one conversation and sends messages in it by posting ChatService request events on the
 * default EventBus and taking the replies in the @Subscribe handlers on the main thread. onCreate
 * registers the activity, asks for the first page and posts a view notice for this person. The
 * paging fields offset, loading and reachedEnd are shared by load(), the scroll listener and
 * onChatLoaded: each request asks for PAGE_SIZE messages starting at offset, and each reply moves
 * offset on and decides whether more pages are asked for. A sent message is shown at once marked
 * as sending, and onChatSent clears that mark when the reply comes.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.ChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.ChatService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The user's conversation with another person of the event (extra "personID"): messages in
 * pages (older ones when scrolled to the top), and sending one.
 */
public class ChatActivity extends ToolbarActivity {
    /**
     * Messages asked for in each page; a page that comes back shorter than this ends the paging.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * A message of a conversation was sent or received.
     */
    public static class NewMessageInChat {
    }

    private Person user;
    private Person person;
    private Event event;
    private ChatAdapter adapter;
    private EditText editMessage;
    /**
     * Offset of the next page request: onChatLoaded sets it just past the page it received, and
     * onChatSent adds one for each message the server accepted.
     */
    private int offset = 0;
    /**
     * True from load() until the page reply or an error arrives, so the scroll listener does not
     * post the same page twice.
     */
    private boolean loading = false;
    /**
     * Set when a page came back shorter than PAGE_SIZE; after that, scrolling to the top asks for
     * nothing more.
     */
    private boolean reachedEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        // 0 when the extra is absent.
        int personID = getIntent().getIntExtra("personID", 0);
        try {
            person = ContentHelper.getDbHelper(this).getPersonDao().queryForId(personID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // When the local database has no such person, or the query threw, a bare Person carrying
        // only the ID is made so the title and the requests below still have an object.
        if (person == null) {
            person = new Person();
            person.setPersonID(personID);
        }
        getSupportActionBar().setTitle(person.getName());

        ListView listView = findViewById(R.id.listView);
        adapter = new ChatAdapter(this, listView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only at the top row does it ask for the next page, and not while one is pending
                // or after a short page; totalItemCount > 0 keeps the empty list from asking again
                // before the first page arrives.
                if (firstVisibleItem == 0 && totalItemCount > 0 && !loading && !reachedEnd) {
                    load();
                }
            }
        });

        editMessage = findViewById(R.id.editMessage);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Registration comes before the first post so the replies find this subscriber.
        EventBusHelper.register(EventBus.getDefault(), this);
        load();
        // Sends the raw extra ID, not the Person looked up above.
        EventBus.getDefault().post(new ChatService.ViewChatEvent(user.getTokenID(), event, personID));
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    private void load() {
        // Set before posting so scroll events in the meantime do nothing.
        loading = true;
        EventBus.getDefault().post(new ChatService.LoadChatEvent(user, event, person, PAGE_SIZE, offset));
    }

    private void send() {
        String message = editMessage.getText().toString().trim();
        // Blank or whitespace-only input sends nothing.
        if (message.isEmpty()) {
            return;
        }
        // The local copy has ID 0 and the current time in seconds; it is listed right away,
        // flagged as sending, before the server answers.
        Chat chat = new Chat(0, user, person, message, System.currentTimeMillis() / 1000, false, 0);
        chat.setSending(true);
        adapter.addToDataList(chat);
        editMessage.setText("");
        EventBus.getDefault().post(new ChatService.SendChatEvent(user, event, person, message));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatLoaded(ChatService.ChatLoadedEvent ev) {
        loading = false;
        // A reply without a body shows only the network error; offset and the list are unchanged,
        // and since loading is already false, scrolling to the top tries again.
        if (ev.response.body() == null) {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            return;
        }
        List<Chat> chats = new ArrayList<>();
        for (JsonResponse record : ev.response.body()) {
            chats.add(new Chat(record.self, user, person));
        }
        // The page is shown in the opposite order from the response, e.g. records r1..r20 are
        // listed as r20..r1.
        Collections.reverse(chats);
        // With PAGE_SIZE 20, a page of 7 ends paging; a full page of 20 keeps it going even if the
        // next one comes back empty.
        reachedEnd = chats.size() < PAGE_SIZE;
        // Uses the offset carried in the reply, e.g. the reply for offset 20 with 20 records sets
        // offset to 40.
        offset = ev.offset + chats.size();
        // The first page replaces the whole list and announces NewMessageInChat; later pages are
        // handed to addToDataList and announce nothing.
        if (ev.offset == 0) {
            adapter.setDataList(chats);
            EventBus.getDefault().post(new NewMessageInChat());
        } else {
            adapter.addToDataList(chats);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatSent(ChatService.ChatSentEvent ev) {
        for (Chat chat : adapter.getDataList()) {
            // Matching is by text: the first still-sending message with the same text is released,
            // so of two identical pending messages the earlier one clears first, and it clears
            // even when the send failed.
            if (chat.isSending() && chat.getMessage().equals(ev.request.message)) {
                chat.setSending(false);
                break;
            }
        }
        adapter.notifyDataSetChanged();
        // Only status 200 counts as sent: it moves offset on by one and announces
        // NewMessageInChat; any other status shows an error.
        if (ev.response.code() == 200) {
            offset++;
            EventBus.getDefault().post(new NewMessageInChat());
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.toastSomethingWentWrong);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatError(ChatService.ChatErrorEvent ev) {
        // Clearing loading lets a later scroll to the top retry.
        loading = false;
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
