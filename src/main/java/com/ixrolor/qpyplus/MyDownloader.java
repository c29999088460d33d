/*
 * Supplies the hooks DownloaderBase requires: its own class, UProfileAct as the related screen,
 * and itself as the context. Playback requests are ignored.
 */
package com.ixrolor.qpyplus;

import android.content.Context;

import com.taldeza.lib.DownloaderBase;

public class MyDownloader extends DownloaderBase {
	@Override
	public Class<?> getSelf() {
		return MyDownloader.class;
	}

	@Override
	public Class<?> getMan() {
		return UProfileAct.class;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void iPlayNow(Context context, String title, String artist,
			String album, String type, String path) {
		//Nothing to do
	}

}
