/*
 * Shows a script file's source text and runs the script after the user confirms. onCreate calls
 * viewSource to resolve the path into the script field, which onPlay and onViewDetail later reuse.
 * The path comes from the data Uri of an ACTION_VIEW intent, or otherwise from a string extra.
 * mReceiver is registered for the ".OViewerAct" action in onCreate and unregistered in onDestroy,
 * so those two calls must stay paired.
 */
package com.ixrolor.qpyplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.taldeza.base.MyApp;
import com.taldeza.util.NAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;

public class OViewerAct extends _ABaseAct {

    /**
     * Set only by viewSource; it stays null or empty when no path arrived, and onPlay and
     * onViewDetail then pass it on unchanged.
     */
    private String script;
    /**
     * Set to true just before the confirmed run and never reset in this class.
     */
    private boolean live = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.o_src);
        setTitle(R.string.m_title_src);
        ImageButton playBtn = (ImageButton) findViewById(R.id.play_btn);
        playBtn.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_go));

        initWidgetTabItem(3);
        this.viewSource();

        IntentFilter intentToReceiveFilter = new IntentFilter(".OViewerAct");
        registerReceiver(mReceiver, intentToReceiveFilter);
        // ------------track---------------
        MNApp hyuuApplication = (MNApp) getApplication();

        // The name of the activity
        hyuuApplication.trackPageView("/" + NAction.getCode(getApplicationContext()) + "/oviewer");
        // ----------------end--------------
        MyApp.getInstance().addActivity(this);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public void onPlay(View view) {
        // playScript runs only when the dialog's confirm button fires this listener.
        DialogInterface.OnClickListener yesEvent = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                live = true;
                playScript(script, true);
            }
        };
        WBase.setTxtDialogParam(0, R.string.exec_script, yesEvent);
        // Uses dialog ids of 2000 plus the shared counter, which is incremented after each show so
        // every dialog gets a fresh id.
        showDialog(WBase.dialogIndex + 2000);
        WBase.dialogIndex++;
    }

    public void viewSource() {
        Intent intent = this.getIntent();
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            script = Uri.parse(intent.getDataString()).getPath();
        } else {
            script = getIntent().getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL1");
        }
        // With no path, a toast is shown and the method returns before the title and content views
        // are touched.
        if (script == null || script.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.file_not_exits, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        TextView title = (TextView) findViewById(R.id.about_title);
        TextView content = (TextView) findViewById(R.id.about_log);
        // The title uses the text after the last slash; /sdcard/x/hello.py gives hello.py, and a
        // path with no slash gives the whole string because lastIndexOf returns -1.
        String tTitle = MessageFormat.format(getString(R.string.info_src_of),
                script.substring(script.lastIndexOf("/") + 1));
        title.setText(tTitle);
        File scriptFile = new File(script);
        String tContent = "";
        if (scriptFile.exists()) {

            try {
                BufferedReader in = new BufferedReader(new FileReader(scriptFile));
                String s;
                // readLine strips line terminators, so each line gets a "\n" added back. The
                // result always ends with a newline, and CRLF endings come out as LF.
                while ((s = in.readLine()) != null) {
                    tContent += s + "\n";
                }
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // A path to a file that does not exist shows a placeholder message instead of source
            // text.
            tContent = getString(R.string.no_src_info);
        }
        content.setText(tContent);
    }

    public void onViewDetail(View view) {
        // Passes the path resolved in onCreate, which may be null if none was given.
        this.onScriptDetail(this.script);
    }

    @Override
    protected void onAPIEnd() {

    }

    @Override
    protected Context getContext() {
        return this;
    }

    @Override
    protected void libUninstallReload() {

    }

}
