/*
 * Closes progress dialog 3 and reports the failure in a long toast. Unlike the fallback, it
 * changes no track info fields and does not open dialog 2.
 */
package com.ixvenia.gade.mp3offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows an error toast.
 */
final class Audio491182_TrackInfoErrorRunnable implements Runnable
{
	final Audio491182 audio;
	
	Audio491182_TrackInfoErrorRunnable(Audio491182 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}							
}
