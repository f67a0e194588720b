/*
 * Moves the tags read for one item into the owning Audio491182's track info fields, then swaps
 * progress dialog 3 for info dialog 2. Clearing metadataTask and pendingItem marks the fetch as
 * finished on the owner.
 */
package com.ixvenia.gade.mp3offline;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio491182_TrackInfoCallback implements InfoCallback
{
	final AudioItem audioItem;
	final Audio491182 audio;
	
	Audio491182_TrackInfoCallback(Audio491182 audio, AudioItem audioItem) {
		this.audio = audio;	
		this.audioItem = audioItem;
	}
			
	@Override
	public final void onInfo(TrackDetails details) {
		audio.removeDialog(3);
		audio.metadataTask = null; audio.pendingItem = null;
		audio.trackInfoTitle = audioItem.title;
		
		// With no details, artist, album and year are blanked.
		if (details != null) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// Tags read from a file carry no stream status, so that field is always emptied.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		// The fields must be set before this call, or the views show stale values.
		audio.showingTrackInfo = true;
		// The dialog opens at the top rather than at the previous item's scroll offset.
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}							
}
