/*
 * An IntentService that downloads one URI per queued intent to a file path and reports each stage
 * through local broadcasts: DOWNLOADING before the transfer, PROGRESS during it, then DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the extras on the worker thread and calls downloadFile,
 * which holds a Wi-Fi lock while FileTransfer.download runs with a ProgressBroadcaster as its
 * callback. Cancel intents are checked in onStartCommand on the main thread, which sets the shared
 * cancelled flags when the URI and timestamp match the running download. Broadcasts carry the
 * extras of the triggering intent, and broadcastManager must be set in onCreate before any of them
 * is sent.
 */
package com.mivorio.dev62321.app247539;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * URI and timestamp of the intent being handled, written on the worker thread and read by
	 * onStartCommand on the main thread when it matches cancel requests.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Reset when each intent starts; set by a matching cancel or by onDestroy.
	 */
	private volatile boolean cancelled;
	/* package */ ProgressBroadcaster progressListener;
	/* package */ android.support.v4.content.LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Returns the target file, or null when either argument is null or the transfer throws
	 * IOException. When overwrite is false and the file exists, it returns that file without
	 * downloading, so the caller still reports DOWNLOADED.
	 */
	private File downloadFile(String fromUriString, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		File f = null;

		if (fromUriString != null && toPath != null)
		{
			f = new File(toPath);

			// A directory target gets a file name guessed from the source URI; a null guess aborts
			// with an exception.
			if (f.isDirectory())
			{
				String guessedName = URLUtil.guessFileName(fromUriString, null, null);
				if (guessedName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

				f = new File(f, guessedName);
			}

			if (overwrite || !f.exists())
			{
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "SampleApp-FileDownloader");

				try
				{
					if (wl != null)
					{
						// Without reference counting, the single release in finally frees the lock
						// however often it was acquired.
						wl.setReferenceCounted(false);
						// A failed acquire is only logged; the download goes ahead without the
						// lock.
						try { wl.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
					}

					String absolutePath = f.getAbsolutePath();

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev62321.app247539.FileDownloader.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null)
						intent.putExtras(originalIntent.getExtras());
					intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", fromUriString);
					intent.putExtra("com.mivorio.dev62321.app247539.extra.TO_PATH", absolutePath);
					broadcastManager.sendBroadcast(intent);

					// A new listener for each download, kept in the field so onStartCommand and
					// onDestroy can flag it; it holds its own copy of the triggering intent.
					progressListener = new ProgressBroadcaster(fromUriString, new Intent(originalIntent));
					FileTransfer.download(fromUriString, f, acceptHeader, unacceptableMimeTypes, progressListener);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					broadcastError(fromUriString, e.getMessage(), originalIntent);
					// Null tells onHandleIntent not to send DOWNLOADED for this failure.
					f = null;
				}
				finally
				{
					// Release only when held, since the acquire may have failed.
					if (wl != null && wl.isHeld())
						wl.release();
				}
			}
		}

		return f;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev62321.app247539.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras are copied only when the triggering intent has some.
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev62321.app247539.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If the service is destroyed mid-transfer, these flags make the next reportProgress
		// return true.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents also reach the queue, but their work was done in onStartCommand.
		if ((FileDownloader.class.getName() + ".action.CANCEL").equals(intent.getAction()))
			return;
		// Reset so a cancel meant for an earlier download does not stop this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.FROM_URI");
		// A missing timestamp stays 0, which turns off the age check in onStartCommand.
		timestamp = intent.getLongExtra("com.mivorio.dev62321.app247539.extra.TIMESTAMP", 0);

		String toPath = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev62321.app247539.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev62321.app247539.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
		else
		{
			File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// The cancel check comes first, so a cancelled transfer that still returned a file
			// reports CANCELLED rather than DOWNLOADED.
			if (cancelled)
				broadcastCancelled(fromUri, intent);
			else if (downloaded != null)
			{
				String fromUri = this.fromUri;
				String toPath2 = downloaded.getAbsolutePath();

				Intent intent2 = new Intent();
				intent2.setAction("com.mivorio.dev62321.app247539.FileDownloader.broadcast.DOWNLOADED");
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					intent2.putExtras(intent.getExtras());
				intent2.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", fromUri);
				intent2.putExtra("com.mivorio.dev62321.app247539.extra.TO_PATH", toPath2);
				broadcastManager.sendBroadcast(intent2);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null)
			{
				if (action.equals(FileDownloader.class.getName() + ".action.CANCEL"))
				{
					String cancelUri = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.FROM_URI");
					long cancelTimestamp = intent.getLongExtra("com.mivorio.dev62321.app247539.extra.TIMESTAMP", 0);
					// a cancel request older than the running download does not apply to it
					boolean timestampsValid = cancelTimestamp == 0 || timestamp == 0 || !(cancelTimestamp < timestamp);

					// A null URI cancels whatever is running, an empty one matches nothing, and
					// any other must equal the current download's URI. With no download running
					// the flag is still set, but the next intent resets it.
					if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampsValid))
					{
						cancelled = true;
						if (progressListener != null) progressListener.cancelled = true;

						broadcastCancelled(fromUri, intent);
					}
				}
			}
		}

		// Cancel intents are still queued; onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Callback that FileTransfer drives during a download: it records the total size, sizes the
	 * reporting chunks, and sends a PROGRESS broadcast for each report while not cancelled.
	 */
	private final class ProgressBroadcaster implements FileTransfer.ProgressCallback
	{
		/**
		 * Set from onStartCommand or onDestroy and handed back to the transfer by reportProgress.
		 */
		boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;

		ProgressBroadcaster(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize()
		{
			// Five percent of the total, but at least 2097152 bytes: a 100000000-byte file gives
			// 5000000, a 10000000-byte file gives 2097152, and an unset total of 0 also gives
			// 2097152.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean reportProgress(long downloadedBytes)
		{
			if (!cancelled)
			{
				String fromUri = this.fromUri;
				long progressBytes = downloadedBytes;
				long totalBytes = this.totalBytes;

				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev62321.app247539.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev62321.app247539.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("com.mivorio.dev62321.app247539.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}

			// Once cancelled, no more progress broadcasts are sent and each report returns true.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
