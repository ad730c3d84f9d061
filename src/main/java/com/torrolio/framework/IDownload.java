/*
 * Status callbacks that Download raises as it polls a queued DownloadManager transfer, from
 * pending through progress or pause to completion or failure.
 */
package com.torrolio.framework;

public interface IDownload
{
	public void onPending(String filename);
	public void onProgress(String filename, long bytes_current, long bytes_total);
	public void onPaused(String filename, long bytes_current, long bytes_total, String reason);
	public void onCompleted(String filename, long bytes_current, long bytes_total);
	public void onFailed(String filename, long bytes_current, long bytes_total, String reason, String text);
}
