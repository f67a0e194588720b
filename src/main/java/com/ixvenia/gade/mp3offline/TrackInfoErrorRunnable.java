/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * owner's pending request fields unchanged.
 */
package com.ixvenia.gade.mp3offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable {
  
  TrackInfoErrorRunnable(final Audio509189 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
  
  private final Audio509189 owner;
}
