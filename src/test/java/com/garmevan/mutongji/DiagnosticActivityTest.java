/*
 * Checks the diagnostic screen opened after repeated startup failures. It must report the failure
 * count and the database in use, export an encrypted diagnostic bundle through a share chooser,
 * and offer a return that restarts through LauncherActivity. The test creates an empty database
 * file and stores its path in MMKV under db_path before building the activity. It then finds views
 * by a substring of their text.
 */
package com.garmevan.mutongji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticActivityTest {
    /**
     * Depth-first search for the first TextView whose text contains the string. Matching a
     * substring lets labels with appended details still be found. Returns null when nothing
     * matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void reportShowsAndTheEncryptedExportIsOffered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File db = app.getDatabasePath("7.mutongji.db");
        db.getParentFile().mkdirs();
        // Opening and closing the database leaves a valid empty file, so the report has a real
        // file whose modification time it can show.
        SQLiteDatabase.openOrCreateDatabase(db, null).close();
        MMKV.defaultMMKV().encode("db_path", db.getPath());

        Intent intent = new Intent(app, DiagnosticActivity.class)
                .putExtra("auto_triggered", true).putExtra("failure_count", 3);
        DiagnosticActivity activity = Robolectric.buildActivity(DiagnosticActivity.class, intent).setup().get();
        View root = activity.findViewById(android.R.id.content);
        assertTrue(find(root, "连续 3 次") != null);
        assertTrue(find(root, "数据库: ").getText().toString().contains("修改时间")); // the database Dart opened is found

        find(root, "导出完整诊断").performClick();
        Intent chooser = null;
        // The export finishes in the background, so the test polls at most 300 times at 10 ms for
        // the next started activity, which must be the chooser.
        for (int i = 0; i < 300 && chooser == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared stream must be a content URI under the activity's FileProvider authority
        // rather than a raw file path.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(DiagnosticActivity.FILE_PROVIDER_AUTHORITY, stream.getAuthority());
        // Exactly one bundle is written under cache/diagnostic, and its first three bytes must be
        // the ASCII text AES.
        File[] bundles = new File(app.getCacheDir(), "diagnostic").listFiles();
        assertEquals(1, bundles.length);
        assertTrue(bundles[0].getName().startsWith("mutongji-diagnostic_"));
        assertEquals("AES", new String(Files.readAllBytes(bundles[0].toPath()), 0, 3, "US-ASCII"));

        // back to the app: a retry through LauncherActivity
        find(root, "返回应用").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog's positive button must start LauncherActivity with recovery_retry
        // set.
        shadowOf(Looper.getMainLooper()).idle();
        Intent retry = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), retry.getComponent().getClassName());
        assertTrue(retry.getBooleanExtra("recovery_retry", false));
    }
}
