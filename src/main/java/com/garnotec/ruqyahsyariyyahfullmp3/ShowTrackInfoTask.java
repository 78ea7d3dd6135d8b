/*
 * Runnable that shows track info built from the item alone. It dismisses dialog 3, clears the
 * pending task and item on the Audio208540, and fills title and description from the item with
 * blank artist, album, year and shoutcast. It then resets the scroll and shows dialog 2.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class ShowTrackInfoTask implements Runnable {

	final Audio208540 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio208540 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.gettingTrackItem = null;

		// default to the item's own data
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";			
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
