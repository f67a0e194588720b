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
		// Duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
