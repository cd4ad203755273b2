/*
 * Launches the activity under Robolectric and drives the files plugin's saveText through the web
 * layer as the page would: a name with no extension gains .txt, the text comes back unchanged, the
 * reported size matches the file, and a call without text is refused with NO_TEXT.
 */
package com.solrolix.pro;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.solrolix.host.WebLayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeAndSavesTextThroughIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebLayer web = new WebLayer(activity);

        JSONObject saved = web.call("SolrolixFiles", "saveText",
                new JSONObject().put("text", "Grüße").put("fileName", "notes"));
        JSONObject data = saved.getJSONObject("data");
        File file = new File(Uri.parse(data.getString("uri")).getPath());
        assertEquals("notes.txt", file.getName());
        // ü and ß take two bytes each in UTF-8, so reading the file back as UTF-8 only matches if
        // the text was written in that charset.
        assertEquals("Grüße", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(file.length(), data.getLong("bytes"));

        JSONObject missing = web.call("SolrolixFiles", "saveText", new JSONObject());
        assertEquals(false, missing.getBoolean("success"));
        assertEquals("NO_TEXT", missing.getJSONObject("error").getString("message"));
    }
}
