/*
 * Closes dialog 3, clears the pending lookup and opens dialog 2 with only the item's title and
 * description, leaving every other track field empty.
 */
package com.ixvenia.gade.mp3offline;

final class Audio509191_TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio509191 outer;
	final AudioItem item;

	Audio509191_TrackInfoFallbackRunnable (Audio509191 activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null; outer.pendingItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
