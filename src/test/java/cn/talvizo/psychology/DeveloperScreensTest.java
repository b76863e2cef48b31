/*
 * Drives the developer test screen end to end against the shared server. A user id is set and the
 * screen's auth is run until a token exists. Then a new test is created, and the test checks that
 * its upload reaches the server with that id and project name. Finally history is requested, and
 * the one record it returns is awaited on the UiBus.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import cn.talvizo.psychology.bus.UiBus;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.network.request.HistoryDataResponse2;
import cn.talvizo.psychology.utils.CiooAuth;
import roboguice.RoboGuice;

/** Job 30: the developer screens send a test upload and request the history it joins. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest extends AppTestBase {

    @Test
    public void aTestUploadAndItsHistory() {
        TalvizoContext.getInstance().setUserId("4242");
        TestActivity screen = start(new Intent(app, TestActivity.class));
        ((CiooAuth) ReflectionHelpers.getField(screen, "mAuth")).checkAuth(screen);
        waitFor(() -> TalvizoContext.getInstance().getToken() != null);

        // Uploads accumulate across tests, so the count taken here is the index this test's upload
        // will have.
        int before = server.uploads().size();
        screen.clickNewTest(null);
        waitFor(() -> server.uploads().size() == before + 1);
        JsonObject upload = server.uploads().get(before);
        assertEquals("状态检测", upload.get("project_name").getAsString());
        assertEquals("4242", upload.get("userId").getAsString());

        HistoryDataResponse2[] answer = new HistoryDataResponse2[1];
        // Otto delivers by parameter type, so this anonymous subscriber receives the
        // HistoryDataResponse2 that click3 leads to.
        RoboGuice.getInjector(app).getInstance(UiBus.class).register(new Object() {
            @Subscribe
            public void answered(HistoryDataResponse2 response) {
                answer[0] = response;
            }
        });
        ((EditText) screen.findViewById(R.id.et_row)).setText("3");
        screen.click3(null);
        // The toast echoes the row count typed into et_row.
        assertEquals("Numbers:3", ShadowToast.getTextOfLatestToast());
        waitFor(() -> answer[0] != null);
        List<TrainingResult> results = answer[0].results;
        assertEquals(1, results.size());
        assertEquals("状态检测", results.get(0).getProgramName());
        // An end time within two minutes of now ties the record to the upload made above, not to
        // older data.
        assertTrue(Math.abs(results.get(0).getEndTime() - System.currentTimeMillis()) < 120_000);
    }
}
