package com.ixvenia.gade.mp3offline;

/**
 * Same outcome as a null-details TrackInfoCallback: only the item's title and description are
 * shown, and the other fields are cleared.
 */
final class TrackInfoFallbackRunnable
    implements Runnable {
  
  TrackInfoFallbackRunnable(final Audio509189 owner,
      final AudioItem audioItem) {
    this.owner = owner;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // If track info was unable to be obtained, just display the AudioItem title and description.
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingItem = null;
    owner.trackInfoScrollY = 0;
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  
  private final Audio509189 owner;
  private final AudioItem item;
}
