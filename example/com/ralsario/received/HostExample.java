/*
 * Runs one JS method of a uni-app module outside an app and prints what it reports. It reads the
 * system properties module, method, args and intent.*. It creates the module's class from the
 * matching entry of _dp_nativeplugin.android.plugins in package.json and binds it to a Robolectric
 * activity launched by the Intent that launchingIntent builds. It calls each matching UniJSMethod
 * with arguments converted from the args JSON and a printing callback. It then drains and prints
 * every chooser the call started.
 */
package com.ralsario.received;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import device.MediaStoreProvider;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.HostInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host: loads a module as package.json registers it, binds it to an activity started by
 * the Intent that the intent.* properties describe, calls one JS method and prints what it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("module");
        String plugins = new String(Files.readAllBytes(Paths.get("package.json")), "UTF-8");
        // Each getJSONObject step gives null when its key is absent, so a package.json without
        // this exact nesting fails here with a NullPointerException.
        JSONArray modules = JSON.parseObject(plugins).getJSONObject("_dp_nativeplugin")
                .getJSONObject("android").getJSONArray("plugins");
        UniModule module = null;
        for (int i = 0; i < modules.size(); i++) {
            JSONObject entry = modules.getJSONObject(i);
            // The loop does not stop at a match, so if two entries share the name the later one is
            // used. An entry without a name makes equals throw.
            if (entry.getString("name").equals(name)) {
                // The class needs a no-argument constructor and must extend UniModule, or the cast
                // fails.
                module = (UniModule) Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance();
            }
        }
        if (module == null) {
            throw new IllegalArgumentException("no module " + name + " in package.json");
        }

        // setup() creates, starts and resumes the activity, so the module sees the launching
        // Intent through the activity as a started app would.
        Activity activity = Robolectric.buildActivity(Activity.class, launchingIntent()).setup().get();
        module.mWXSDKInstance = new HostInstance(activity);

        // Without an args property the list is empty, which fits methods whose only parameter is
        // the callback.
        JSONArray args = JSON.parseArray(System.getProperty("args", "[]"));
        for (Method method : module.getClass().getMethods()) {
            // getMethods includes inherited public methods. If several overloads share the name
            // and annotation, each is invoked in turn.
            if (method.getName().equals(System.getProperty("method")) && method.isAnnotationPresent(UniJSMethod.class)) {
                Object[] values = new Object[method.getParameterCount()];
                // Every parameter but the last is filled from args by position, and the last is
                // always the callback, so a matched method must take at least one parameter. For
                // example, (String, String, UniJSCallback) with args ["a.png","image"] gets
                // {"a.png", "image", callback}.
                for (int i = 0; i < values.length - 1; i++) {
                    // The generic type lets fastjson convert elements too, so a List<String>
                    // parameter receives strings and not raw JSON values.
                    values[i] = args.getObject(i, method.getGenericParameterTypes()[i]);
                }
                values[values.length - 1] = (UniJSCallback)
                        value -> System.out.println("callback: " + value);
                method.invoke(module, values);
            }
        }

        // Each getNextStartedActivity call removes one intent from the shadow's queue, so the loop
        // prints every started activity once and ends at null.
        for (Intent chooser = shadowOf(activity).getNextStartedActivity(); chooser != null;
                chooser = shadowOf(activity).getNextStartedActivity()) {
            // Every started intent is read as a chooser wrapping the share in EXTRA_INTENT; an
            // intent without that extra makes inner null and the next line throw.
            Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // The printed payload is the URI list for ACTION_SEND_MULTIPLE, otherwise the single
            // stream URI if present, otherwise the text extra.
            Object shared = Intent.ACTION_SEND_MULTIPLE.equals(inner.getAction())
                    ? inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                    : inner.hasExtra(Intent.EXTRA_STREAM)
                    ? inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    : inner.getStringExtra(Intent.EXTRA_TEXT);
            System.out.println("chooser: " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)
                    + " | " + inner.getAction() + " | " + inner.getType() + " | " + shared);
        }
    }

    /** The Intent that started the host activity: what another app shared into it. */
    private static Intent launchingIntent() {
        // With no intent.action property the Intent has a null action, like an app launched
        // without a share.
        Intent intent = new Intent(System.getProperty("intent.action"));
        String type = System.getProperty("intent.type");
        String data = System.getProperty("intent.data");
        // setDataAndType is needed because setType alone clears the data and setData alone clears
        // the type.
        if (data != null) {
            intent.setDataAndType(Uri.parse(data), type);
        } else {
            intent.setType(type);
        }
        if (System.getProperty("intent.stream") != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(System.getProperty("intent.stream")));
        }
        if (System.getProperty("intent.text") != null) {
            intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("intent.text"));
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (System.getProperty("intent.media") != null) {
            ContentValues values = new ContentValues();
            values.put("_data", System.getProperty("intent.media"));
            Uri indexed = RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStoreProvider.FILES, values);
            intent.putExtra(Intent.EXTRA_STREAM, indexed);
        }
        return intent;
    }
}
