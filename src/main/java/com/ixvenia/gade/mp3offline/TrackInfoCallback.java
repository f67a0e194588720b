/*
 * Shows track details for one AudioItem: it clears the owner's pending info request, copies the
 * item's title and description plus any details into the owner's fields, then replaces dialog 3
 * with dialog 2.
 */
package com.ixvenia.gade.mp3offline;

final class TrackInfoCallback
    implements InfoCallback {
  
  TrackInfoCallback(final Audio509189 owner,
      final AudioItem audioItem) {
    this.owner = owner;
    this.item = audioItem;
  }
  
  @Override
  public final void onInfo(final TrackDetails trackDetails) {
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingItem = null;
    owner.trackTitle = item.title;
    // With no details, artist, album and year become empty strings instead of keeping values from
    // an earlier track.
    if (trackDetails != null) {
      owner.trackArtist = trackDetails.artist;
      owner.trackAlbum = trackDetails.album;
      owner.trackYear = trackDetails.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.showingTrackInfo = true;
    owner.trackInfoScrollY = 0;
    owner.showDialog(2);
  }
  
  private final Audio509189 owner;
  private final AudioItem item;
}
