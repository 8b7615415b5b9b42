package com.dalmeria.inevent.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.dalmeria.inevent.AppTestCase;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.stub.ApiServer;
import com.j256.ormlite.dao.Dao;

import java.net.URI;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class OfflineReplayTest extends AppTestCase {

    @Test
    public void anOperationThatFailsOfflineIsKeptAndSentWhenTheUploadAlarmFires() throws Exception {
        Person admin = signIn(1);
        Dao<ApplicationSubscribers.PendingRequest, ?> pending = ContentHelper.getDbHelper(app()).getDao(ApplicationSubscribers.PendingRequest.class);
        int port = URI.create(api.baseUrl()).getPort();
        api.stop();

        EventBus.getDefault().post(new LectureService.ActivityPersonOperate(admin.getTokenID(), 2, 10, "present", "1"));
        awaitEvent(LectureService.ActivityPersonOperateError.class);
        waitFor(() -> pending.countOf() == 1);
        // the queue on screen, without the staff member's token
        android.app.Activity queue = org.robolectric.Robolectric.buildActivity(com.dalmeria.inevent.PendingRequestsActivity.class).setup().get();
        String shown = ((android.widget.ListView) queue.findViewById(com.dalmeria.inevent.R.id.listView)).getAdapter().getItem(0).toString();
        assertEquals("ActivityPersonOperate {\"personID\":2,\"activityID\":10,\"key\":\"present\",\"value\":\"1\"}", shown);

        api = new ApiServer().start(port);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();

        awaitEvent(LectureService.ActivityPersonOperateSuccess.class);
        waitFor(() -> pending.countOf() == 0);
        assertEquals("1", record("activityEnrollments", "personID", 2).get("present").getAsString());
    }
}
