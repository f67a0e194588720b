/*
 * Ends the fetch on the owning Audio491182, fills only the title and description of one item, and
 * opens info dialog 2. The user still sees something for the item when its tags are not available.
 * It touches dialogs, so it has to run on the main thread.
 */
package com.ixvenia.gade.mp3offline;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio491182_TrackInfoFallbackRunnable implements Runnable
{
	final AudioItem audioItem;
	final Audio491182 audio;
	
	Audio491182_TrackInfoFallbackRunnable(Audio491182 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		// Clearing both marks the fetch as finished, the same way the normal callback does.
		audio.metadataTask = null; audio.pendingItem = null;
		audio.trackInfoScrollY = 0;				
		audio.trackInfoTitle = audioItem.title;
		// These fields are cleared so values from a previous item are not shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
																
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}							
}
