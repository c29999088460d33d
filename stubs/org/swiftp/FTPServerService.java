/*
 * Stand-in for SwiFTP's FTPServerService (not served by any registry). It hands the serving to
 * Apache FtpServer: once started it serves external storage on the port saved in preferences
 * (default 2121) with anonymous login and write access, and posts an ongoing notification whose
 * tap opens getSettingClass(). Destroyed, it stops the server and clears the notification.
 */
package org.swiftp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.util.Collections;

public abstract class FTPServerService extends Service {

	public static final String PORT_PREF = "portNum";
	private static final int NOTIFICATION_ID = 7890;
	private FtpServer server;

	protected abstract Class<?> getSettingClass();

	@Override
	public void onCreate() {
		super.onCreate();
		int port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(PORT_PREF, "2121"));
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(Environment.getExternalStorageDirectory().getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		try {
			serverFactory.getUserManager().save(user);
			server = serverFactory.createServer();
			server.start();
		} catch (FtpException e) {
			Log.e("FTPServerService", "cannot start the server", e);
			stopSelf();
			return;
		}
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setContentTitle("FTP").setContentText("ftp://localhost:" + port)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0,
						new Intent(this, getSettingClass()), 0))
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
				notification);
	}

	@Override
	public void onDestroy() {
		if (server != null) {
			server.stop();
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
