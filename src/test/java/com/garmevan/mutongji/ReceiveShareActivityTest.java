/*
 * Checks the share path. An ACTION_SEND with an EXTRA_STREAM content URI makes
 * ReceiveShareActivity copy the stream into the app's cache directory. It then starts an activity
 * whose "shared_file" extra holds the copy's path, and MainActivity built from that intent sends
 * the path to Dart as "importBills". A second send with no stream must finish the share activity
 * at once. The source bytes come from Robolectric's shadow content resolver, so the copy can be
 * compared byte for byte.
 */
package com.garmevan.mutongji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class ReceiveShareActivityTest {
    @Test
    public void sharedFileReachesDartAsALocalCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri shared = Uri.parse("content://com.example.files/export/bills.csv");
        // The Chinese header text makes the byte comparison also check that the copy keeps the
        // UTF-8 bytes intact.
        String csv = "日期,金额\n2024-05-01,12.50\n";
        shadowOf(app.getContentResolver()).registerInputStream(shared,
                new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));

        Intent send = new Intent(app, ReceiveShareActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/csv").putExtra(Intent.EXTRA_STREAM, shared);
        Robolectric.buildActivity(ReceiveShareActivity.class, send).create();
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        String path = forwarded.getStringExtra("shared_file");
        // The path is the failure message, so a copy written outside the cache shows where it
        // went.
        assertTrue(path, path.startsWith(app.getCacheDir().getPath()));
        assertEquals(csv, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, forwarded).setup();
        // Runs the posted main-looper work so the call to Dart has been made before the recorded
        // invocations are read.
        shadowOf(Looper.getMainLooper()).idle();
        DartExecutor.Invocation call = main.get().getFlutterEngine().getDartExecutor().getInvocations().get(0);
        assertEquals("importBills", call.method);
        assertEquals(path, call.arguments);
        main.pause().stop().destroy();

        // Nothing to import: the share screen closes instead of staying blank.
        ReceiveShareActivity empty = Robolectric.buildActivity(ReceiveShareActivity.class, new Intent(app, ReceiveShareActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain")).create().get();
        assertTrue(empty.isFinishing());
    }
}
