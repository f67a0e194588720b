/*
 * Handles a finished track info lookup for item: it closes dialog 3, clears the activity's pending
 * task and item, copies the track fields into the activity and then opens dialog 2.
 */
package com.ixvenia.gade.mp3offline;

final class Audio509191_TrackInfoCallback implements InfoCallback
{
	final Audio509191 outer;
	final AudioItem item;

	Audio509191_TrackInfoCallback (Audio509191 activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onInfo (TrackDetails trackdetails)
	{
		outer.removeDialog(3);
		outer.infoTask = null; outer.pendingItem = null;
		outer.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackdetails != null)
		{
			outer.trackArtist = trackdetails.artist;
			outer.trackAlbum = trackdetails.album;
			outer.trackYear = trackdetails.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
