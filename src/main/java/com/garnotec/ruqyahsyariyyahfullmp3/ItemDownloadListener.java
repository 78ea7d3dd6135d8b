/*
 * Receives the result of a metadata fetch for one AudioItem. A result goes to showTrackInfo on the
 * Audio208542 instance, and some errors keep the returned HTML.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class ItemDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio208542 audio;
    final AudioItem item;
    ItemDownloadListener(Audio208542 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 store the HTML in lastInfoHtml. Any other status is ignored and
        // leaves the previous value.
        switch (status) {
            case -3:
            case -1: {
                this.audio.lastInfoHtml = html;
                break;
            }
        }
    }
}
