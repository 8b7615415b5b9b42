/*
 * Displays a full-screen ad taken from the static `GlobalContents.adToShowModel` and `adToShow`
 * bitmap, and finishes at once if no model is set. "See more" records a tracking entry when an
 * event is current, then opens the ad link. Closing it, or a 7-second timer, clears the bitmap and
 * finishes. Tracking is dispatched in onDestroy.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class AdActivity extends Activity {

    /**
     * Stays null when the activity finishes early for lack of an ad, which is why onDestroy checks
     * it.
     */
    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (GlobalContents.adToShowModel == null) {
            finish();
        } else {

            setContentView(R.layout.activity_ad);
            tracking = Tracking.getInstance(this);

            GlobalContents gc = GlobalContents.getGlobalContents(this);
            final Event event = gc.getCurrentEvent();

            ImageView ad = (ImageView) findViewById(R.id.iv_ad);
            TextView buttonSeeMore = (TextView) findViewById(R.id.buttonSeeMore);

            String link = GlobalContents.adToShowModel.getLink();
            ad.setImageBitmap(GlobalContents.adToShow);
            // A null or empty link hides the button, so the link is opened only when one is set.
            if (link == null || link.equals(""))
                buttonSeeMore.setVisibility(View.GONE);


            buttonSeeMore.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The entry is recorded only when an event is current, but the link opens
                        // either way.
                        if (event != null)
                            tracking.track(new Tracking.Data(event.getEventID(), "action/ad/href", GlobalContents.adToShowModel.getId(), new Date().getTime()));

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalContents.adToShowModel.getLink()));
                        AdActivity.this.startActivity(i);
                        return true;
                    }

                    return false;
                }
            });

            findViewById(R.id.buttonClose).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Only the bitmap is cleared; `adToShowModel` keeps its value.
                        GlobalContents.adToShow = null;
                        AdActivity.this.finish();
                        return true;
                    }

                    return false;
                }
            });

            // The timer is not cancelled when the user closes early, so it can still run after
            // finish and clear `adToShow` again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Close the ad automatically after the delay.
                        GlobalContents.adToShow = null;
                        AdActivity.this.finish();
                    } catch (Exception e) {
                    }
                }
            }, 7000);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Called once per instance, after any entry added by the see-more button.
        if (tracking != null)
            tracking.dispatch();
    }
}
