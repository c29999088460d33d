/*
 * A Service that downloads one file per start over HTTP into a temporary file, resuming from a
 * stored byte offset, then moves it under a music root and logs it. onStartCommand reads the
 * request from intent extras into the shared fields, posts a "0%" notification and starts a thread
 * running an updateRunnable, which copies those fields when it is constructed. The runnable's
 * downloadFile streams into a RandomAccessFile, polling the DownloadLog row for a pause and the
 * temp file's existence for a cancel, and returns a byte count or a negative status. run wraps
 * that status in a Message for updateHandler, which restores the task's fields, shows the outcome,
 * broadcasts to the manager screen and stops the service. Subclasses supply the context, their own
 * class, the manager class and playback.
 */
package com.taldeza.lib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.taldeza.android.R;
import com.taldeza.base.MyApp;
import com.taldeza.db.DownloadLog;
import com.taldeza.db.UserLog;
import com.taldeza.util.FileHelper;
import com.taldeza.util.NAction;
import com.taldeza.util.NUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

public abstract class DownloaderBase extends Service {
	/**
	 * Used only as the request code of the PendingIntent; the notification slot itself is
	 * NotifyIndex.
	 */
	private static int NOTIFICATION_ID = 131073;
	protected static final String TAG = "MyDownloader";
	/**
	 * Reset to 10001 on every start, so all downloads share one notification slot and each notify
	 * replaces the previous one.
	 */
	protected int NotifyIndex;
	/**
	 * Statuses double as Message.what values and as downloadFile return values; the negative ones
	 * must stay below zero and distinct so they cannot be confused with a positive byte count.
	 */
	protected static final int DOWNLOAD_FAIL = 1;
	protected static final int DOWNLOAD_COMPLETE = 0;
	protected static final int DOWNLOAD_EXCEPTION = -3;
	protected static final int DOWNLOAD_PAUSE = -2;
	protected static final int DOWNLOAD_CANCL = -1;
	protected String referCookie;
	protected String referUrl;
	protected String referUa;
	/**
	 * Bytes already on disk from an earlier run; nonzero means resume and becomes the start of the
	 * Range header.
	 */
	protected long mCompletedSize;
	protected File downloadFile = null;// temp file
	protected String DOWNLOADLINK;// download link
	protected String rootPath = null;
	protected String mArtist;
	protected String mTitle;
	protected String mAlbum;
	protected String mExt;
	protected String play;
	protected NotificationManager downloadNotificationManager = null;
	protected Intent updateIntent = null;
	protected PendingIntent updatePendingIntent = null;
	/**
	 * Created with the no-argument constructor, so messages are handled on the looper of the
	 * thread that built the service, not on the download thread.
	 */
	protected Handler updateHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(getApplicationContext(), getSelf());
			boolean stopFlag = true;
			// A later start may have overwritten the fields: take back those of the task that ended.
			updateRunnable task = (updateRunnable) msg.obj;
			rootPath = task.rootPath;
			downloadFile = task.downloadFile;
			mTitle = task.mTitle;
			mArtist = task.mArtist;
			mAlbum = task.mAlbum;
			play = task.play;
			// Each known status leaves stopFlag true; only an unknown what keeps the service
			// running.
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				// The done notification goes out before the move, and the catch below overwrites
				// it in the same slot if the move fails.
				Notification downloadNotification = new Notification();
				downloadNotification.icon = R.drawable.ic_downloaded_nb;
				downloadNotification.contentIntent = updatePendingIntent;
				setLatestEventInfo(downloadNotification, getContext(), mTitle,
						getString(R.string.up_soft_done), updatePendingIntent);
				downloadNotificationManager.notify(NotifyIndex,
						downloadNotification);
				try {
					// The temp file's extension is reused, with "dat" passed as the fallback; e.g.
					// temp "A_Song.mp3" and title "Song" give "<root>/A/Song.mp3".
					String ext = "." + FileHelper.getExt(downloadFile.getName(), "dat");
					String sROOT = NAction.getDefaultRoot(getApplicationContext());
					File f = null;
					File base = null;
					// The destination root is chosen in order: rootPath from the intent, then the
					// configured default root, then the app's full root.
					if (rootPath != null && !rootPath.equals("")) {
						base = new File(FileHelper.getABSPath(rootPath + "/"), ".");
						f = new File(FileHelper.getABSPath(rootPath + "/" + mArtist + "/"), mTitle + ext);
					} else if(!sROOT.equals("")){
						base = new File(FileHelper.getABSPath(sROOT + "/"), ".");
						f = new File(FileHelper.getABSPath(sROOT + "/" + mArtist + "/"), mTitle + ext);
					} else {
						base = new File(MyApp.getInstance().getFullRoot() + "/");
						f = new File(FileHelper.getBasePath(MyApp.getInstance()
								.getFullRoot() + "/", mArtist + "/"),
								mTitle + ext);
					}
					// Rejects a title or artist whose ".." segments would put the file outside
					// base; the IOException lands in the catch and shows the failed notification.
					if (!isInside(base, f)) {
						throw new IOException("invalid path: " + f.getPath());
					}
					// The rename result is not checked; f.exists() below decides which toast is
					// shown.
					downloadFile.renameTo(f);
					if (f.exists())
					{
						try {
							Toast.makeText(
									DownloaderBase.this.getApplicationContext(),
									MessageFormat.format(
											getString(R.string.download_ok_play), 
											mTitle),
									Toast.LENGTH_SHORT).show();
						} catch (Exception ex) {
						}
						recordLog(mTitle, mArtist, mAlbum,
								"9", f.getAbsolutePath());
						// Only the exact string "1" starts playback right away.
						if(play != null && play.equals("1")){
							iPlayNow(getApplicationContext(), mTitle, mArtist, mAlbum,
								"9", f.getAbsolutePath());
						}
					} else {
						Toast.makeText(
								DownloaderBase.this.getApplicationContext(),
								MessageFormat.format(
										getString(R.string.download_ok), 
										mTitle),
								Toast.LENGTH_SHORT).show();
					}
				} catch (IOException e) {
					downloadNotification.icon = R.drawable.ic_error_nb;
					downloadNotification.contentIntent = updatePendingIntent;
					setLatestEventInfo(downloadNotification, getContext(),
							mTitle + "(" + mArtist + ")",
							getString(R.string.up_soft_failed),
							updatePendingIntent);
					downloadNotificationManager.notify(NotifyIndex,
							downloadNotification);
					e.printStackTrace();
				}
				break;
			case DOWNLOAD_FAIL:
				downloadNotification = new Notification();
				downloadNotification.icon = R.drawable.ic_warning_nb;
				downloadNotification.contentIntent = updatePendingIntent;
				setLatestEventInfo(downloadNotification, getContext(), mTitle
						+ "(" + mArtist + ")",
						getString(R.string.up_soft_failed), updatePendingIntent);
				downloadNotificationManager.notify(NotifyIndex,
						downloadNotification);
				break;
			case DOWNLOAD_PAUSE:
				Toast.makeText(
						DownloaderBase.this.getApplicationContext(),
						MessageFormat.format(
								getString(R.string.download_pause), mTitle),
						Toast.LENGTH_SHORT).show();
				downloadNotification = new Notification();
				downloadNotification.icon = R.drawable.ic_pause;
				downloadNotification.contentIntent = updatePendingIntent;
				setLatestEventInfo(downloadNotification, getContext(), mTitle
						+ "(" + mArtist + ")", getString(R.string.task_pause),
						updatePendingIntent);
				downloadNotificationManager.notify(NotifyIndex,
						downloadNotification);
				break;
			case DOWNLOAD_CANCL:
				Toast.makeText(
						DownloaderBase.this.getApplicationContext(),
						MessageFormat.format(
								getString(R.string.download_cancel), mTitle),
						Toast.LENGTH_SHORT).show();
				// A cancel removes the notification instead of replacing it.
				downloadNotificationManager.cancel(NotifyIndex);
				break;
			case DOWNLOAD_EXCEPTION:
				Toast.makeText(DownloaderBase.this.getApplicationContext(),
						getString(R.string.download_exception),
						Toast.LENGTH_SHORT).show();
				downloadNotification = new Notification();
				downloadNotification.icon = R.drawable.ic_error_nb;
				downloadNotification.contentIntent = updatePendingIntent;
				setLatestEventInfo(downloadNotification, getContext(), mTitle
						+ "(" + mArtist + ")",
						getString(R.string.download_exception),
						updatePendingIntent);
				downloadNotificationManager.notify(NotifyIndex,
						downloadNotification);
				break;
			default:
				stopFlag = false;
				break;
			}
			if (stopFlag) {
				// Tells the download manager screen (getMan) to refresh before this service stops.
				Intent intentm = new Intent("." + getMan().getSimpleName());
				sendBroadcast(intentm);
				// Stops the service by its class, as given by getSelf().
				stopService(intent);
			}
		}
	};

	/** Notification.setLatestEventInfo is gone from the platform: the same through extras. */
	private static void setLatestEventInfo(Notification n, Context c, CharSequence title,
			CharSequence text, PendingIntent pi) {
		// Writes the title and text into the notification extras that the removed
		// setLatestEventInfo used to fill.
		n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		n.contentIntent = pi;
	}

	public abstract Context getContext();

	public abstract Class<?> getSelf();

	public abstract Class<?> getMan();

	public abstract void iPlayNow(Context context, String title, String artist,
			String album, String type, String path);

	@Override
	@TargetApi(5)
	public int onStartCommand(Intent it, int flags, int startId) {
		this.NotifyIndex = 10001;
		// A sticky restart can deliver a null intent; the service then reports an error and stops.
		if (it == null) {
			Toast.makeText(this.getApplicationContext(), R.string.exception,
					Toast.LENGTH_SHORT).show();
			stopSelf();
		} else {
			rootPath = it.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL0");
			this.DOWNLOADLINK = it.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL2");
			this.mTitle = NUtil.sescape(it
					.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL3"));
			this.mArtist = NUtil.sescape(it
					.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL4"));
			this.mAlbum = NUtil.sescape(it
					.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL5"));
			this.play = it
					.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL6");
			// Extra 7 must hold a decimal number; a missing or non-numeric value makes parseLong
			// throw here, before any thread starts.
			this.mCompletedSize = Long.parseLong(it
					.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL7"));
			this.mExt = it.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL8");
			this.referCookie = it.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL9");
			this.referUrl = it.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL10");
			this.referUa = it.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL11");
			if (NUtil.isExternalStorageExists()) {
				try {
					// The temp name is artist, "_", title and mExt appended as is, under root/tmp;
					// e.g. artist "A", title "B", mExt ".mp3" give tmp/A_B.mp3.
					File tmpFile = new File(FileHelper.getBasePath(MyApp.getInstance().getRoot(), "tmp"), mArtist + "_" + mTitle + mExt);
					if (!isInside(new File(FileHelper.getBasePath(MyApp.getInstance().getRoot(), "tmp"), "."), tmpFile)) {
						throw new IOException("invalid path: " + tmpFile.getPath());
					}
					this.downloadFile = tmpFile;
				} catch (Resources.NotFoundException e1) {
					Log.d(TAG, "NotFoundException:" + e1.getMessage());
					e1.printStackTrace();
				} catch (IOException e) {
					Log.d(TAG, "IOException:" + e.getMessage());
					e.printStackTrace();
				}
				this.downloadNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification downloadNotification = new Notification();
				// Tapping any of this service's notifications opens the manager screen.
				this.updateIntent = new Intent(this, getMan());
				this.updatePendingIntent = PendingIntent
						.getActivity(this, NOTIFICATION_ID, updateIntent, 0);
				downloadNotification.icon = R.drawable.ic_download_nb;
				downloadNotification.tickerText = getString(R.string.up_soft_download);
				downloadNotification.contentIntent = updatePendingIntent;
				setLatestEventInfo(downloadNotification, this, mTitle + "("
						+ mArtist + ")", "0%", updatePendingIntent);
				downloadNotificationManager.notify(NotifyIndex,
						downloadNotification);
				// The runnable copies the fields in its constructor, so it must be built after
				// every field above is set.
				new Thread(new updateRunnable()).start();
			} else {
				Toast.makeText(this.getApplicationContext(), R.string.not_sd,
						Toast.LENGTH_SHORT).show();
				stopSelf();
			}
		}
		return super.onStartCommand(it, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Canonical paths resolve ".." and symlinks; the trailing separator stops "/r/tmp2/x" from
	 * passing as inside "/r/tmp".
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public void recordLog(String title, String artist, String album,
			String type, String uri) {
		// Inserts only when no entry with the same uri exists yet.
		UserLog userLog = new UserLog(getApplicationContext());
		if (!userLog.checkIfLogExists(uri)) {
			userLog.insertNewLog(title, artist, album, type, uri, 1);
		}
	}

	/**
	 * Its field initializers run in order when it is constructed on the starting thread,
	 * snapshotting the current request before another start overwrites the service fields.
	 */
	class updateRunnable implements Runnable {
		/**
		 * Obtained up front with obj set to this task so the handler can restore the task's
		 * fields; what is overwritten before sending.
		 */
		Message message = updateHandler.obtainMessage(DOWNLOAD_COMPLETE, this);
		/** This task's own copies of the fields that the next start overwrites. */
		File downloadFile = DownloaderBase.this.downloadFile;
		String DOWNLOADLINK = DownloaderBase.this.DOWNLOADLINK;
		long mCompletedSize = DownloaderBase.this.mCompletedSize;
		String rootPath = DownloaderBase.this.rootPath;
		String mTitle = DownloaderBase.this.mTitle;
		String mArtist = DownloaderBase.this.mArtist;
		String mAlbum = DownloaderBase.this.mAlbum;
		String play = DownloaderBase.this.play;
		String referCookie = DownloaderBase.this.referCookie;
		String referUa = DownloaderBase.this.referUa;

		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!downloadFile.exists()) {
					downloadFile.createNewFile();
				}
				long downloadSize = downloadFile(DOWNLOADLINK,
						downloadFile);
				// A return of 0 matches no branch, so no message is sent and the handler never
				// runs for it.
				if (downloadSize > 0) {
					updateHandler.sendMessage(message);
				} else if (downloadSize == DOWNLOAD_CANCL) {
					message.what = DOWNLOAD_CANCL;
					updateHandler.sendMessage(message);
				} else if (downloadSize == DOWNLOAD_PAUSE) {
					message.what = DOWNLOAD_PAUSE;
					updateHandler.sendMessage(message);
				} else if (downloadSize == DOWNLOAD_EXCEPTION) {
					message.what = DOWNLOAD_EXCEPTION;
					updateHandler.sendMessage(message);
				}
			} catch (Exception ex) {
				// Any exception, including a missing DownloadLog row, is logged with type "1" and
				// the exception message in the artist slot, then reported as DOWNLOAD_FAIL.
				recordLog(mTitle, ex.getMessage(), mAlbum,
						"1", "");
				ex.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		}

		public long downloadFile(String downloadUrl, File saveFile)
				throws Exception {
			DownloadLog DBDao = new DownloadLog(getApplicationContext());
			// A DownloadLog row keyed by the temp file name must already exist; without it the
			// download fails before connecting.
			DownloadInfo dLinfo = DBDao.getInfoByPath(saveFile.getName());
			if (dLinfo == null)
			{
				throw new Exception("downloadFile dLink null:" + downloadUrl);
			}
			long fileTotalSize = 0;
			long downloadSize = 0;
			HttpURLConnection httpConnection = null;
			InputStream is = null;
			// The row's original link is sent as the Referer.
			String refer = dLinfo.getOrgLink();
			RandomAccessFile output = null;
			try {
				NAction.userProxy(getApplicationContext());
				URL url = new URL(downloadUrl);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent", referUa);
				if (referCookie != null && !referCookie.equals(""))
				{
					Log.d(TAG, "referCookie set");
					httpConnection.setRequestProperty("Cookie", referCookie);
				}
				if (refer != null && !refer.equals(""))
				{
					httpConnection.addRequestProperty("REFERER", refer);
				}
				if (mCompletedSize != 0L) {
					// When resuming, the stored end position stands in for the total size, because
					// a range response's length covers only the remaining bytes.
					downloadSize = dLinfo.getEndPos();
					httpConnection.setRequestProperty("Range", "bytes="
							+ mCompletedSize + "-");
				} else {
					httpConnection.setRequestProperty("RANGE", "bytes=0-");
				}
				httpConnection.setConnectTimeout(120000);
				httpConnection.setReadTimeout(300000);
				httpConnection.connect();
				// getContentLength returns an int, and -1 when the server sends no length.
				fileTotalSize = httpConnection.getContentLength();
				if (httpConnection.getResponseCode() >= 400) {
					recordLog(mTitle, mArtist, mAlbum,
							"0", "");
					if (saveFile.canRead())
						saveFile.delete();
					// This throw is caught by the catch below, so an HTTP error returns
					// DOWNLOAD_EXCEPTION rather than reaching run's catch.
					throw new Exception(httpConnection.getResponseCode()
							+ " failed");
				}
				// A server that ignores the range sends the whole file again: start over from byte 0.
				if (mCompletedSize != 0L
						&& httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					mCompletedSize = 0L;
				}
				if (downloadSize != 0) {
					// E.g. a 5000-byte file resumed at 1000: the content length is 4000, the
					// stored end is 5000, so the loop writes bytes 1000 to 5000.
					fileTotalSize = downloadSize;
				}
				DBDao.updateInfos(0, fileTotalSize, mCompletedSize, downloadUrl,
						saveFile.getName(), 10, 0);
				// Mode "rwd" writes each chunk's content synchronously to the device.
				output = new RandomAccessFile(saveFile, "rwd");
				// A fresh download preallocates the full length; a resume keeps the bytes already
				// written.
				if (mCompletedSize == 0L) {
					output.setLength(fileTotalSize);
				}
				output.seek(mCompletedSize);
				is = httpConnection.getInputStream();
				int nowRate = 0;
				long OldRate = 0;
				byte[] buffer = new byte[4096];
				while (mCompletedSize < fileTotalSize) {
					// Deleting the temp file from elsewhere is how a cancel is signalled.
					if (saveFile.exists()) {
						int readsize = is.read(buffer);
						if (readsize > 0) {
							output.write(buffer, 0, readsize);
							mCompletedSize += readsize;
							// The log row is re-read after every chunk of up to 4096 bytes so a
							// pause takes effect within one chunk.
							DownloadInfo dInfo = DBDao.getInfoByPath(saveFile.getName());
							if (dInfo != null) {
								// a stat of 0 in the log means the task was paused
								if (dInfo.getStat() == 0) {
									DBDao.updateInfos(0, fileTotalSize, mCompletedSize,
											downloadUrl, saveFile.getName(), 2, 0);
									if (is != null) is.close();
									if (httpConnection != null) httpConnection.disconnect();
									if (output != null) output.close();
									return DOWNLOAD_PAUSE;
								} else {
									// Otherwise the new byte count is saved, so a later resume
									// starts from it.
									DBDao.updateInfos(0, mCompletedSize, downloadUrl, saveFile.getName(), 0);
								}
							}
							nowRate = NUtil.getRate(mCompletedSize,
									fileTotalSize);
							// refresh the notification in steps of 5%
							if (OldRate == 0
									|| nowRate - 5 > OldRate) {
								// OldRate advances by 5 per refresh rather than jumping to
								// nowRate; e.g. at nowRate 23 and OldRate 5 it refreshes and
								// becomes 10, then again while 23 - 5 exceeds it.
								OldRate = OldRate + 5;
								Notification downloadNotification = new Notification();
								downloadNotification.icon = R.drawable.ic_download_nb;
								downloadNotification.contentIntent = updatePendingIntent;
								setLatestEventInfo(downloadNotification, 
										getApplicationContext(),
										mTitle + "(" + mArtist + ")", nowRate
												+ "% ("
												+ MessageFormat.format(
														getString(R.string.download_info),
														NUtil
																.getSizeAsM(fileTotalSize))
												+ ")", updatePendingIntent);
								downloadNotificationManager.notify(NotifyIndex,
										downloadNotification);
							}
						} else {
							// stream ended early: reconnect and resume
							if (is != null) is.close();
							if (httpConnection != null) httpConnection.disconnect();
							if (output != null) output.close();
							// mCompletedSize already holds the bytes written, so the recursive
							// call sends a Range header from that offset; each early end adds one
							// call depth.
							return downloadFile(downloadUrl, saveFile);
						}
					} else {
						DBDao.updateInfos(0, fileTotalSize, mCompletedSize, downloadUrl,
								saveFile.getName(), 1, 0);
						if (is != null) is.close();
						if (httpConnection != null) httpConnection.disconnect();
						if (output != null) output.close();
						return DOWNLOAD_CANCL;
					}
				}
				if (DBDao != null)
					DBDao.delete(downloadUrl, saveFile.getName());
				return mCompletedSize;
			}
			catch (Exception ex) 
			{
				// Exceptions, including the HTTP error above, leave the row with stat 1 and the
				// bytes so far, the same as a cancel.
				DBDao.updateInfos(0, fileTotalSize, mCompletedSize, downloadUrl,
						saveFile.getName(), 1, 0);
				if (is != null) is.close();
				if (httpConnection != null) httpConnection.disconnect();
				if (output != null) output.close();
				return DOWNLOAD_EXCEPTION;
			}
			finally {
				// Runs after every return above, so the streams are closed again after the
				// explicit closes.
				Log.d(TAG, "finally");
				if (is != null) is.close();
				if (httpConnection != null) httpConnection.disconnect();
				if (output != null) output.close();
			}
		}
	}

}
