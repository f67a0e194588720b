/*
 * Routes the outcome of a StreamInfoTask lookup for one item back to the activity that started it.
 */
package com.ixvenia.gade.mp3offline;

/**
 * Passes the stream info of a track on to the activity, or keeps the HTML
 * returned by a failed lookup.
 */
final class Audio509191_TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Audio509191 outer;
	final AudioItem item;

	Audio509191_TrackInfoResultListener (Audio509191 activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onResult (ShoutcastInfo shoutcastinfo)
	{
		// The item captured at construction goes along, so the result is shown for the track that
		// started this lookup.
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError (String badHtml, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
		if (errorCode == -3)
		{
			outer.lastBadHtml = badHtml;
		}
		else if (errorCode == -1)
		{
			outer.lastBadHtml = badHtml;
		}
	}
}
