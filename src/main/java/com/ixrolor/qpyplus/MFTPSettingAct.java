/*
 * Screen with one button that starts or stops FTPServerService and a label that shows whether it
 * is running. onCreate lays out the screen, marks tab 1, shows the current state, records the page
 * view through MNApp and registers itself with MyApp. Each tap reaches onftpOp, which flips the
 * service according to the system's running list and then relabels through showState. No state is
 * kept in fields: every check asks the system again.
 */
package com.ixrolor.qpyplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldeza.base.MyApp;
import com.taldeza.util.NAction;
import com.taldeza.util.NUtil;

public class MFTPSettingAct extends _ABaseAct {

    /**
     * Full class name, compared against the running services in NUtil.isRunning.
     */
    private static final String SERVICE = FTPServerService.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.m_ftp_setting);
        setTitle(R.string.ftp_name);
        // Tab tag "1" is this screen in _ABaseAct's tab table, so tapping that tab here starts
        // nothing.
        initWidgetTabItem(1);
        showState();
        MNApp application = (MNApp) getApplication();
        application.trackPageView("/" + NAction.getCode(getApplicationContext()) + "/mftpsetting");
        MyApp.getInstance().addActivity(this);
    }

    public void onftpOp(View view) {
        Intent ftpService = new Intent(getApplicationContext(), FTPServerService.class);
        // The running list decides the action: if the service is running it is stopped, otherwise
        // it is started.
        if (NUtil.isRunning(getApplicationContext(), SERVICE)) {
            stopService(ftpService);
        } else {
            startService(ftpService);
        }
        showState();
    }

    private void showState() {
        // One flag picks both texts: stop and running when true, start and stopped when false.
        boolean running = NUtil.isRunning(getApplicationContext(), SERVICE);
        ((Button) findViewById(R.id.ftp_op_btn)).setText(running ? R.string.ftp_stop
                : R.string.ftp_start);
        ((TextView) findViewById(R.id.ftp_value)).setText(running ? R.string.ftp_running
                : R.string.ftp_stoped);
    }

    @Override
    protected void onAPIEnd() {

    }

    @Override
    protected void libUninstallReload() {

    }

    @Override
    protected Context getContext() {
        // Hands _ABaseAct this activity as its Context.
        return this;
    }
}
