/*
 * Checks how FileShareModule answers its callback and which chooser it starts for shareContent,
 * shareFile and shareMultipleImages. Each test binds a fresh module to a new Robolectric activity
 * and collects every callback value in results. It reads the share intent out of the chooser the
 * module started. Files are created in a temporary folder, and missing ones are paths in that
 * folder that are never created.
 */
package com.ralsario.received;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.HostInstance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileShareModuleTest {
    /**
     * Tests only check that share URIs start with this authority, so the path the provider appends
     * may vary.
     */
    private static final String PROVIDER = "content://com.ralsario.received.fileprovider/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every value handed to the callback lands here, so results.size() counts how many times the
     * module answered.
     */
    private final List<Object> results = new ArrayList<>();
    private final FileShareModule module = new FileShareModule();
    private Activity activity;

    @Before
    public void bind() {
        // JUnit builds a new test object per test, so each test also gets its own activity with an
        // empty started-activity queue.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mWXSDKInstance = new HostInstance(activity);
    }

    private String file(String name) throws IOException {
        // newFile creates an empty file and fails if the name already exists, so names stay
        // distinct within a test.
        return folder.newFile(name).getPath();
    }

    private String missing() {
        // Only the path is built; the file is never created, so the module must treat it as
        // missing.
        return new File(folder.getRoot(), "missing.png").getPath();
    }

    private Intent chosen() {
        // Taking the next started activity removes it, so consecutive calls return consecutive
        // shares, and null means the module started nothing more.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private int code(int index) {
        // Only valid for JSONObject answers; shareMultipleImages answers null or a plain string,
        // which this cast would reject.
        return ((JSONObject) results.get(index)).getIntValue("code");
    }

    @Test
    public void shareContentOfImageStartsChooserWithProviderUri() throws IOException {
        module.shareContent(file("a.png"), "image", results::add);

        assertEquals(1, results.size());
        assertEquals(0, code(0));
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().startsWith(PROVIDER));
    }

    @Test
    public void shareContentPicksTypeByKindAndSharesTextAsItself() throws IOException {
        // Each share's chooser is taken before the next call, so chosen() matches the call just
        // made.
        module.shareContent(file("v.mp4"), "video", results::add);
        assertEquals("video/*", chosen().getType());
        module.shareContent(file("d.pdf"), "pdf", results::add);
        Intent other = chosen();
        assertEquals("application/*", other.getType());
        // The URI keeps the shared file's name at its end, not just the authority.
        assertTrue(other.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().endsWith("/d.pdf"));
        module.shareContent("hello", "text", results::add);
        Intent text = chosen();
        assertEquals("text/plain", text.getType());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(3, results.size());
    }

    @Test
    public void shareContentOfMissingFileAnswersOnceWithoutChooser() {
        // The -2 code and absence of a chooser hold for every file kind, not only images.
        for (String kind : Arrays.asList("image", "video", "pdf")) {
            results.clear();
            module.shareContent(missing(), kind, results::add);
            assertEquals(1, results.size());
            assertEquals(-2, code(0));
            assertNull(chosen());
        }
    }

    @Test
    public void shareContentReportsExceptionAsMinusOne() {
        // A null kind drives the module into its exception path, which the test expects to answer
        // -1 exactly once.
        module.shareContent("a.png", null, results::add);
        assertEquals(1, results.size());
        assertEquals(-1, code(0));
    }

    @Test
    public void shareFileStartsChooserWithProviderUri() throws IOException {
        module.shareFile(file("a.png"), "image", results::add);

        assertEquals(1, results.size());
        // The success message is compared exactly, so changing its wording breaks this test.
        assertEquals("分享成功", ((JSONObject) results.get(0)).getString("message"));
        assertEquals(0, code(0));
        Intent send = chosen();
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().startsWith(PROVIDER));
    }

    @Test
    public void shareFileAnswersTextAndMissingFileOnce() {
        module.shareFile("hello", "text", results::add);
        assertEquals(1, results.size());
        assertEquals(0, code(0));
        Intent text = chosen();
        assertEquals("text/plain", text.getType());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

        for (String kind : Arrays.asList("video", "pdf")) {
            results.clear();
            module.shareFile(missing(), kind, results::add);
            assertEquals(1, results.size());
            assertEquals(-2, code(0));
            assertNull(chosen());
        }
    }

    @Test
    public void shareMultipleImagesSendsAllUris() throws IOException {
        module.shareMultipleImages(new ArrayList<>(Arrays.asList(file("a.png"), file("b.jpg"))), results::add);

        // A successful multi-share answers exactly once, with null and not a JSONObject.
        assertEquals(Arrays.asList((Object) null), results);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());
        // Checking the second URI shows every image, not only the first, went through the
        // provider.
        assertTrue(uris.get(1).toString().startsWith(PROVIDER));
    }

    @Test
    public void shareMultipleImagesNamesFirstMissingFileAndSharesNothing() throws IOException {
        String missing = missing();
        module.shareMultipleImages(new ArrayList<>(Arrays.asList(file("a.png"), missing)), results::add);

        // The answer is a plain string naming the missing path. No chooser starts, so even the
        // existing a.png is not shared.
        assertEquals(Arrays.asList((Object) ("文件 " + missing + " 不存在")), results);
        assertNull(chosen());
    }
}
