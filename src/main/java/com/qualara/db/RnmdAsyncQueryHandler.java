package com.qualara.db;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

/**
 * Runs TVDotComDatabase queries on a shared worker thread and delivers the results
 * to onQueryComplete on the thread that created the handler.
 */
public class RnmdAsyncQueryHandler extends Handler
{
	private static final String TAG = "Rnmd/" + RnmdAsyncQueryHandler.class.getSimpleName();
	private static Handler sWorker;

	public RnmdAsyncQueryHandler(TVDotComDatabase db)
	{
		super();
	}

	private static synchronized Handler getWorker()
	{
		if (sWorker == null)
		{
			HandlerThread thread = new HandlerThread("RnmdAsyncQueryWorker", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			sWorker = new Handler(thread.getLooper());
		}
		return sWorker;
	}

	public void startRawQuery(final int token, final Object cookie, final TVDotComDatabase.QueryHolder qh)
	{
		getWorker().post(new Runnable()
		{
			public void run()
			{
				final CursorWrapperDataElement result;
				try
				{
					result = qh.doQuery();
					if (result != null)
					{
						result.getCount(); // fills the cursor window here, not on the UI thread
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "query failed", e);
					return;
				}
				post(new Runnable()
				{
					public void run()
					{
						onQueryComplete(token, cookie, result);
					}
				});
			}
		});
	}

	protected void onQueryComplete(int token, Object cookie, CursorWrapperDataElement cursor)
	{
	}

	protected void onNetworkRequestStarted()
	{
	}

	protected void onNetworkRequestComplete()
	{
	}
}
