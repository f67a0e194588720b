package com.ixvenia.gade.mp3offline;

final class Audio509191$18
	implements Runnable
{
	final Audio509191 outer;
	final AudioItem item;

	Audio509191$18 (Audio509191 activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio509191.access$4500(outer);
		Audio509191.access$4700(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio509191.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
