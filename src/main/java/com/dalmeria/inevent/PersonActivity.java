/*
 * Shows one participant of the current event, chosen by the "personID" extra, and keeps the view
 * current as data arrives. onCreate shows the cached current person at once if its ID matches. It
 * then registers and posts LoadEventPersonEvent so the service loads the person again.
 * onPersonLoaded redraws from the reply. show() is the single place that fills the views and
 * records which Person is shown. The favourite button changes that Person and saves it locally.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Another person of the event (extra "personID"): their profile, a chat with them, and making
 * them a favourite.
 */
public class PersonActivity extends ToolbarActivity {
    private Person user;
    private Event event;
    /**
     * The person last drawn by show(). It stays null until the first show, and onPersonLoaded uses
     * that to decide whether an empty reply is an error worth reporting.
     */
    private Person person;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        // A missing extra gives 0, which then matches no cached person and is still requested from
        // the service.
        int personID = getIntent().getIntExtra("personID", 0);

        // Showing the cached copy first keeps the screen from being blank while the fresh load is
        // in flight.
        Person current = globalContents.getCurrentPerson();
        if (current != null && current.getPersonID() == personID) {
            show(current);
        }

        // Registering before the post means a reply put back on the bus finds this subscriber.
        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personID));
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonLoaded(PersonService.PersonEvent ev) {
        // An empty body is reported only if nothing has been shown yet. If the cached person is
        // already on screen, it stays as it is, with no message.
        if (ev.response.body() != null) {
            show(ev.response.body());
        } else if (person == null) {
            SnackbarHelper.make(coordinatorLayout, R.string.toastSomethingWentWrong);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        // Reports every PersonErrorEvent received while this activity is registered.
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * May run twice, once for the cached person and once for the loaded one. Each run must reset
     * the views and replace the listeners rather than add to them.
     */
    private void show(final Person person) {
        this.person = person;
        getSupportActionBar().setTitle(person.getName());
        GlobalContents.getGlobalContents(this).getImageLoader(person.getImage(), (ImageView) findViewById(R.id.userPicture), person.getName());
        ((TextView) findViewById(R.id.textName)).setText(person.getName());
        ((TextView) findViewById(R.id.textHeadline)).setText(person.getHeadline());
        ((TextView) findViewById(R.id.textCompany)).setText(person.getRole().equals("") ? person.getCompany()
                : person.getRole() + " - " + person.getCompany());
        ((TextView) findViewById(R.id.textSummary)).setText(person.getSummary());

        RowLayout layoutTags = findViewById(R.id.layoutTags);
        // Without clearing, the second show() would append a second copy of every tag.
        layoutTags.removeAllViews();
        for (Tag tag : person.getTags(event)) {
            layoutTags.addView(TagView.createTag(this, tag));
        }

        boolean blockChats = GlobalContents.getTool(this).isBlockChats();
        // Chat is hidden when the tool blocks chats or when the shown person is the signed-in
        // user, so nobody chats with themself.
        findViewById(R.id.buttonChat).setVisibility(blockChats || person.getPersonID() == user.getPersonID() ? View.GONE : View.VISIBLE);
        findViewById(R.id.buttonChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonActivity.this, ChatActivity.class);
                // Uses the Person passed to this show() call, so the chat opens with whoever was
                // drawn last.
                intent.putExtra("personID", person.getPersonID());
                startActivity(intent);
            }
        });

        final TextView buttonFavorite = findViewById(R.id.buttonFavorite);
        buttonFavorite.setText(person.isFavorite() ? R.string.md_favorite : R.string.md_favorite_outline);
        buttonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag with the user and event as context, saves it locally, then
                // redraws the icon. For example, a non-favourite becomes a favourite and shows
                // md_favorite.
                person.setFavorite(!person.isFavorite(), user, event);
                person.saveToBD(PersonActivity.this);
                buttonFavorite.setText(person.isFavorite() ? R.string.md_favorite : R.string.md_favorite_outline);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
