/*
 * Listener for a MetadataFetchTask. A result goes, with the item, to the owner's showTrackInfo. An
 * error with code -1 or -3 stores its text in lastBadHtml.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208550_MetadataCallback implements MetadataFetchTask.DownloadListener {
  final Audio208550 owner;
  final AudioItem item;

  Audio208550_MetadataCallback(Audio208550 owner,  AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String text, int errorCode) {
    // No break is needed because no case follows. Other codes do nothing.
    switch(errorCode) {
      case -1:
      case -3:
        owner.lastBadHtml = text;
    }
  }
}
