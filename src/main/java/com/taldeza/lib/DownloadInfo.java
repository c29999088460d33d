/*
 * Immutable copy of one DownloadLog row: original link, end position and stat, all set once in the
 * constructor.
 */
package com.taldeza.lib;

/** One download task as DownloadLog keeps it. */
public class DownloadInfo {

	private final String orgLink;
	private final long endPos;
	private final int stat;

	public DownloadInfo(String orgLink, long endPos, int stat) {
		this.orgLink = orgLink;
		this.endPos = endPos;
		this.stat = stat;
	}

	public String getOrgLink() {
		return orgLink;
	}

	public long getEndPos() {
		return endPos;
	}

	public int getStat() {
		return stat;
	}
}
