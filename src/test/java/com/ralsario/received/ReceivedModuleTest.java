/*
 * Checks what ReceivedModule.handleReceivedContent reports for the Intent that launched its
 * activity. Each receive builds a new activity with that Intent, binds the module and records the
 * JSONObject passed to the callback. The cases cover a file-provider stream copied into external
 * cache, a gallery URI resolved through the media store stub, shared text, a plain URI and the
 * failure messages. receiveAgain calls the module once more on the same activity to show a share
 * is reported only once.
 */
package com.ralsario.received;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import device.MediaStoreProvider;

import io.dcloud.feature.uniapp.common.HostInstance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceivedModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ReceivedModule module = new ReceivedModule();
    /**
     * Reset to null before each call, so a call that never answers gives null instead of the
     * previous result.
     */
    private JSONObject result;

    private File file(String name, String content) throws IOException {
        File file = folder.newFile(name);
        // Files carry content so the copy test can compare bytes.
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static Intent send(String type, Uri stream) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
    }

    private static Uri indexInMediaStore(File file) {
        // setupContentProvider registers a new provider instance each time, so the index starts
        // empty and the returned URI ends in /1.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStoreProvider.FILES, values);
    }

    private JSONObject receive(Intent launching) {
        // The activity is built with the Intent as its launching Intent, and the module is
        // rebound, so every receive starts from a fresh share.
        Activity activity = Robolectric.buildActivity(Activity.class, launching).setup().get();
        module.mWXSDKInstance = new HostInstance(activity);
        return receiveAgain();
    }

    /**
     * Keeps the same activity, whose share the previous call already consumed.
     */
    private JSONObject receiveAgain() {
        result = null;
        module.handleReceivedContent(value -> result = (JSONObject) value);
        return result;
    }

    @Test
    public void fileProviderShareIsCopiedToExternalCache() throws IOException {
        File shared = file("report 1.pdf", "%PDF-1.4");
        // The URI is the provider authority, a root segment, then the absolute file path. The name
        // contains a space, which the copy must keep.
        Uri stream = Uri.parse("content://com.ralsario.received.fileprovider/root" + shared.getPath());

        JSONObject got = receive(send("application/pdf", stream));

        assertEquals(0, got.getIntValue("code"));
        // Type 1 marks a copied file-provider share; the gallery case below expects type 2 for a
        // media store path.
        assertEquals(1, got.getIntValue("type"));
        assertEquals("report 1.pdf", got.getString("FileName"));
        File copy = new File(got.getString("data"));
        // The copy must sit directly in the app's external cache directory, with the original
        // bytes.
        assertEquals(RuntimeEnvironment.getApplication().getExternalCacheDir(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void untypedUriAndTextFileStreamGiveTheCopy() throws IOException {
        Uri stream = Uri.parse("content://com.ralsario.received.fileprovider/root" + file("notes.txt", "hi").getPath());

        // An ACTION_VIEW Intent with data but no MIME type still yields the copied file.
        assertEquals("notes.txt", receive(new Intent(Intent.ACTION_VIEW, stream)).getString("FileName"));
        JSONObject text = receive(send("text/plain", stream));
        assertEquals(0, text.getIntValue("code"));
        assertTrue(text.getString("data").endsWith("/notes.txt"));
    }

    @Test
    public void galleryShareGivesMediaStorePath() throws IOException {
        File shared = file("b.jpg", "jpg");

        JSONObject got = receive(send("image/jpeg", indexInMediaStore(shared)));

        assertEquals(0, got.getIntValue("code"));
        assertEquals(2, got.getIntValue("type"));
        assertEquals(shared.getPath(), got.getString("data"));
        assertEquals("b.jpg", got.getString("FileName"));
    }

    @Test
    public void sentTextIsDataAsItIs() {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "100% sure");

        // The percent sign would break URI decoding, so this shows shared text is returned
        // undecoded.
        assertEquals("100% sure", receive(text).getString("data"));
    }

    @Test
    public void plainUriOfTextIsDecodedData() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///tmp/notes%20one.txt"), "text/plain");

        JSONObject got = receive(view);

        assertEquals(0, got.getIntValue("code"));
        // For a plain file URI with a text type, the data is the URI with %20 decoded to a space.
        assertEquals("file:///tmp/notes one.txt", got.getString("data"));
    }

    @Test
    public void nothingSharedAndUnlistedTypeAnswerMinusOne() throws IOException {
        assertEquals("未收到分享内容", receive(new Intent()).getString("message"));

        // application/octet-stream is rejected even though the media store resolves the file.
        JSONObject unlisted = receive(send("application/octet-stream", indexInMediaStore(file("x.bin", "x"))));
        assertEquals(-1, unlisted.getIntValue("code"));
        assertEquals("未知分享内容类型", unlisted.getString("message"));

        // text/html is not accepted for a plain URI, unlike text/plain.
        JSONObject plain = receive(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///tmp/a.txt"), "text/html"));
        assertEquals("未知分享内容类型", plain.getString("message"));

        // Re-registering gives an empty index, so id 9 matches no row and the module cannot
        // resolve a path.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        JSONObject unresolved = receive(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(MediaStoreProvider.FILES, "9")));
        assertEquals(-1, unresolved.getIntValue("code"));
    }

    @Test
    public void secondCallNoLongerReturnsTheConsumedShare() throws IOException {
        // Both a gallery share and a plain URI are reported once; the second call on the same
        // activity sees nothing shared.
        assertEquals(0, receive(send("image/jpeg", indexInMediaStore(file("b.jpg", "jpg")))).getIntValue("code"));
        assertEquals("未收到分享内容", receiveAgain().getString("message"));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///tmp/a.txt"), "text/plain");
        assertEquals(0, receive(view).getIntValue("code"));
        assertEquals("未收到分享内容", receiveAgain().getString("message"));
    }
}
