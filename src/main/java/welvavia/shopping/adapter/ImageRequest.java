/*
 * One queued image load; Index is checked against the downloader's current range.
 */
package welvavia.shopping.adapter;

import android.net.Uri;

public class ImageRequest {
	public Uri localUri;
	public String DebugId;
	public Image image;
	public ImageDownloadTask.Listener listener;
	public long ListId;
	public int Index;
	}
