/*
 * Receives ACTION_SEND shares, hands them to the Flutter activity as a shared_file extra, and then
 * finishes. A stream URI is resolved to a path through UriFiles, while a text share is passed on
 * as if it were a path. The target is MainActivity by default, or a class named after the widget
 * config's icon.
 */
package com.garmevan.mutongji;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garmevan.mutongji.widget.WidgetConfig;

import es.antonborri.home_widget.HomeWidgetPlugin;

import app.util.UriFiles;

public class ReceiveShareActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A share is handled only when its action is ACTION_SEND and its MIME type is non-null.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            handleShareIntent(intent);
        }
    }

    public final void handleShareIntent(Intent intent) {
        Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A stream takes precedence over text. A URI that cannot be resolved shows a toast and
        // closes without starting anything.
        if (fileUri != null) {
            String filePath = UriFiles.resolvePath(this, fileUri);
            if (filePath != null) {
                openMainWithSharedFile(filePath);
            } else {
                Toast.makeText(this, "无法获取文件", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null && !text.isEmpty()) {
                openMainWithSharedFile(text); // 视为文件路径处理
            } else {
                finish();
            }
        }
    }

    public final void openMainWithSharedFile(String filePath) {
        SharedPreferences sp = HomeWidgetPlugin.Companion.getData(getApplicationContext());
        WidgetConfig config = WidgetConfig.Companion.fromSP(sp);
        Intent flutterIntent;
        if (config.getIcon() == null || config.getIcon().isEmpty()) {
            flutterIntent = new Intent(this, MainActivity.class);
        } else {
            flutterIntent = new Intent();
            // The icon value is used as a class name: for an icon Foo, the class is the package
            // name followed by .Foo.
            flutterIntent.setClassName(getPackageName(), getPackageName() + "." + config.getIcon());
        }
        flutterIntent.putExtra("shared_file", filePath);
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target, which then receives
        // the file through onNewIntent instead of being recreated.
        flutterIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(flutterIntent);
        finish();
    }
}
