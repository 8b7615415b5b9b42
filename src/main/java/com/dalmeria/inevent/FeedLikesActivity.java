/*
 * Loads the people who liked one post and lists them: onCreate builds the adapter with its two
 * click handlers, registers on the default EventBus and posts LoadFeedLikesEvent with the "feedID"
 * extra. onLikesLoaded fills the adapter with each record's JSON object, and both click handlers
 * go through open, which starts PersonActivity or ChatActivity with that object's "personID".
 * Network errors only show a snackbar.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.dalmeria.inevent.adapter.FeedLikeAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.FeedService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The people who liked a post (extra "feedID"); a person opens their profile, the chat button a
 * chat with them.
 */
public class FeedLikesActivity extends ToolbarActivity {
    private FeedLikeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.feed_likes_title);

        adapter = new FeedLikeAdapter(this);
        adapter.setAdapterClickListener(new FeedLikeAdapter.OnClickListener() {
            @Override
            public void onPersonClick(JsonObject personLike) {
                open(PersonActivity.class, personLike);
            }

            @Override
            public void onChatClick(JsonObject personLike) {
                open(ChatActivity.class, personLike);
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        EventBusHelper.register(EventBus.getDefault(), this);
        // The post ID is 0 when the extra is absent.
        EventBus.getDefault().post(new FeedService.LoadFeedLikesEvent(GlobalContents.getGlobalContents(this).getAuthenticatedUser(),
                getIntent().getIntExtra("feedID", 0)));
    }

    private void open(Class<?> activity, JsonObject personLike) {
        Intent intent = new Intent(this, activity);
        // The like's "personID" is read as an int; ChatActivity reads it back as its "personID"
        // extra.
        intent.putExtra("personID", personLike.get("personID").getAsInt());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikesLoaded(FeedService.FeedLikesLoadedEvent ev) {
        List<JsonObject> people = new ArrayList<>();
        // A reply without a body yields an empty list, clearing the shown one.
        if (ev.response.body() != null) {
            for (JsonResponse record : ev.response.body()) {
                // The adapter gets the raw JSON objects and reads their fields itself.
                people.add(record.self);
            }
        }
        adapter.setDataList(people);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(FeedService.BasicFeedNetworkError ev) {
        // Errors leave the list as it is.
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
