/*
 * Hands a stream-info result for one AudioItem to the owner's showTrackInfo along with that item;
 * an error only records the response text on the owner and shows nothing.
 */
package com.ixvenia.gade.mp3offline;

final class TrackInfoResultListener
    implements StreamInfoTask.ResultListener {

  TrackInfoResultListener(final Audio509189 owner,
      final AudioItem audioItem) {
    this.owner = owner;
    this.item = audioItem;
  }

  @Override
  public final void onResult(final ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(final String html, final int errorCode) {
    // Keep the response text only for result codes -3 and -1.
    if (errorCode == -3 ||
        errorCode == -1) {
      // Any other code leaves the previously stored lastBadHtml unchanged.
      owner.lastBadHtml = html;
    }
  }

  private final Audio509189 owner;
  private final AudioItem item;
}
