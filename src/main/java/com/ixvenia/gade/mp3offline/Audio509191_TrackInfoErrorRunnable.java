/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; infoTask and
 * pendingItem are left unchanged.
 */
package com.ixvenia.gade.mp3offline;

import android.widget.Toast;

final class Audio509191_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio509191 outer;

	Audio509191_TrackInfoErrorRunnable (Audio509191 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
