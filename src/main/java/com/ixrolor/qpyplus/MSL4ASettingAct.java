/*
 * Starts or stops PyScriptService and shows whether it is running, plus a dialog for editing a
 * port value. No running state is kept in fields: onCreate and onsl4aOp each ask NUtil.isRunning
 * by the service's class name and set the button label and status text from that answer. The port
 * dialog is configured through WBase's shared parameters and opened with a dialog id offset by
 * WBase.dialogIndex.
 */
package com.ixrolor.qpyplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrolor.sl4alib.PyScriptService;
import com.taldeza.base.MyApp;
import com.taldeza.util.NAction;
import com.taldeza.util.NUtil;

public class MSL4ASettingAct extends _ABaseAct {
    private static final String TAG = "MSettingAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarContentView(R.layout.m_sl4a_setting);
        setTitle(R.string.sl4a_name);
        initWidgetTabItem(4);
        Button sl4aOpBtn = (Button) findViewById(R.id.sl4a_op_btn);
        TextView sl4aVal = (TextView) findViewById(R.id.sl4a_root_value);
        // The string must match PyScriptService's fully qualified class name; if the service is
        // renamed without updating it, the screen always shows the stopped state.
        if (NUtil.isRunning(getApplicationContext(), "com.ixrolor.sl4alib.PyScriptService")) {
            sl4aOpBtn.setText(getString(R.string.sl4a_stop));
            sl4aVal.setText(R.string.sl4a_running);
        } else {
            sl4aOpBtn.setText(getString(R.string.sl4a_start));
            sl4aVal.setText(R.string.sl4a_stoped);
        }
        // ------------track---------------
        MNApp hyuuApplication = (MNApp) getApplication();

        // The name of the activity
        hyuuApplication.trackPageView("/" + NAction.getCode(getApplicationContext())
                + "/msl4asetting");
        // ----------------end--------------
        MyApp.getInstance().addActivity(this);

    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onPause");
        super.onDestroy();
        Log.v(TAG, "Unregistering the sl4aServer actions");

    }

    /**
     * Toggles the service based on its current state and then queries isRunning again to relabel
     * the screen. The success toast is shown as soon as the start or stop request is sent,
     * whatever happens afterwards. Because the second query runs straight after startService or
     * stopService, the labels reflect whatever isRunning reports at that exact moment.
     */
    public void onsl4aOp(View view) {
        if (NUtil.isRunning(getApplicationContext(), "com.ixrolor.sl4alib.PyScriptService")) {
            stopServer();
            Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
        } else {
            startServer();
            Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
        }
        Button sl4aOpBtn = (Button) findViewById(R.id.sl4a_op_btn);
        TextView sl4aVal = (TextView) findViewById(R.id.sl4a_root_value);
        if (NUtil.isRunning(getApplicationContext(), "com.ixrolor.sl4alib.PyScriptService")) {
            sl4aOpBtn.setText(getString(R.string.sl4a_stop));
            sl4aVal.setText(R.string.sl4a_running);
        } else {
            sl4aOpBtn.setText(getString(R.string.sl4a_start));
            sl4aVal.setText(R.string.sl4a_stoped);
        }
    }

    /**
     * Both start and stop build an explicit Intent for the same class, so stopService addresses
     * the same service instance that startService created.
     */
    private void startServer() {
        Context context = getApplicationContext();
        Intent serverService = new Intent(context, PyScriptService.class);
        startService(serverService);
    }

    private void stopServer() {
        Context context = getApplicationContext();
        Intent serverService = new Intent(context, PyScriptService.class);
        stopService(serverService);
    }

    /**
     * Opens a text dialog prefilled with the port label's current text. Empty input clears the
     * stored proxy port and the label.
     */
    public void onsl4aPortSetting(View view) {
        // Currently configured port
        final TextView port = (TextView) findViewById(R.id.sl4a_port_value);
        String portVal = port.getText().toString();
        DialogInterface.OnClickListener yesEvent = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The input field is looked up on the dialog itself, because it belongs to the
                // dialog's layout and not to the activity's.
                EditText t = (EditText) ((AlertDialog) dialog).findViewById(R.id.editText_prompt);
                String content = t.getText().toString();
                if (content == null || content.equals("")) {
                    NAction.setProxyPort(getApplicationContext(), "");
                    port.setText("");
                    return;
                }
                // Non-numeric text is rejected with a toast and the stored value is not changed.
                if (!NUtil.isInt(content)) {
                    Toast.makeText(getApplicationContext(), R.string.err_need_int,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        };
        // The dialog parameters are staged in WBase before showDialog. Each call uses a new id of
        // 8000 plus the counter, so Android, which caches a dialog per id, builds a fresh dialog
        // instead of reusing an earlier one with stale text.
        WBase.setTxtDialogParam(0, R.string.sl4a_port, portVal, yesEvent, null);
        showDialog(WBase.dialogIndex + 8000);
        WBase.dialogIndex++;

    }

    @Override
    protected void onAPIEnd() {

    }

    @Override
    protected void libUninstallReload() {

    }

    @Override
    protected Context getContext() {
        return null;
    }

}
