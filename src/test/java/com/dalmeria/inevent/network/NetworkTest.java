package com.dalmeria.inevent.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.dalmeria.inevent.AppTestCase;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.helper.ProgressRequestBody;
import com.dalmeria.inevent.service.CommentService;
import com.dalmeria.inevent.service.FileService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;

import retrofit2.Response;

public class NetworkTest extends AppTestCase {

    @Test
    public void aFileUploadedThroughFileServiceIsServedAtTheUrlItReturns() throws Exception {
        Person user = signIn(2);
        File file = File.createTempFile("badge", ".png");
        byte[] content = new byte[64 * 1024];
        content[7] = 42;
        Files.write(file.toPath(), content);

        EventBus.getDefault().post(new FileService.UploadFileEvent(user.getTokenID(), file, "extra", app()));
        FileService.FileUploadedEvent uploaded = awaitEvent(FileService.FileUploadedEvent.class);

        assertEquals("extra", uploaded.extra);
        String url = uploaded.response.self.get("url").getAsString();
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
        waitFor(() -> posted.stream().anyMatch(e -> e instanceof ProgressRequestBody.UploadProgressEvent));
    }

    @Test
    public void aDefApiRequestDeliversTheRepliesOnTheMainThread() throws Exception {
        Person admin = signIn(1);
        final Object[] result = new Object[4];
        Delegate delegate = new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String key) {
                result[0] = hasInternet;
                result[1] = json;
                result[2] = key;
                result[3] = Thread.currentThread() == android.os.Looper.getMainLooper().getThread();
            }

            @Override
            public Context getContext() {
                return app();
            }
        };

        Photo.create(admin.getTokenID(), 1, "http://127.0.0.1/p.png", new DefAPI(delegate));
        waitFor(() -> result[1] != null);

        assertEquals(true, result[0]);
        assertEquals("1", result[2]);
        assertEquals(true, result[3]);
        assertEquals("http://127.0.0.1/p.png", ((JSONObject) result[1]).getJSONArray("data").getJSONObject(0).getString("url"));
        assertEquals(1, api.records("photos").size() - countSeedPhotos());
    }

    private int countSeedPhotos() {
        int seed = 0;
        for (com.google.gson.JsonElement photo : api.records("photos")) {
            if (!photo.getAsJsonObject().get("url").getAsString().equals("http://127.0.0.1/p.png")) {
                seed++;
            }
        }
        return seed;
    }

    @Test
    public void aTokenTheServerNoLongerKnowsSignsTheUserOut() throws Exception {
        Person user = signIn(2);
        user.setTokenID("tok-revoked");

        EventBus.getDefault().post(new CommentService.GetComments(user, new Lecture(), 10, 0, null));

        assertEquals(401, awaitEvent(CommentService.GotComments.class).response.code());
        awaitEvent(InEvent.UnauthorizedEvent.class);
        waitFor(() -> GlobalContents.getGlobalContents(app()).getAuthenticatedUser() == null);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
