/*
 * Routes a StreamInfoTask's outcome for one audio item back to the owning Audio491182. A result is
 * passed to onMetadataLoaded together with the item it belongs to. Some errors also record the
 * returned page on the owner.
 */
package com.ixvenia.gade.mp3offline;

/**
 * Listener for one audio item's stream info request. Results go back to the owning Audio491182.
 */
final class Audio491182_TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final AudioItem audioItem;
	final Audio491182 audio;
	
	Audio491182_TrackInfoResultListener(Audio491182 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		audio.onMetadataLoaded(audioItem, info);
	}

	@Override
	public final void onError(String htmlCause, int errorCode) {
		// Only these two codes keep the returned HTML. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			// Only the latest such page is kept; a later error of either code overwrites it.
			audio.lastBad7Html = htmlCause;
		}
	}
}
