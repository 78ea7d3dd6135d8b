/*
 * Runnable that ends a track info lookup on the owning Audio208561 with no TrackInfo. It removes
 * DIALOG_PROGRESS, drops the task and the pending item, and fills only the title and description
 * from the item.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208561_AssetOpenErrorRunnable implements Runnable {

		final Audio208561 audio;
		
		final AudioItem item;
		
		Audio208561_AssetOpenErrorRunnable(final Audio208561 radioPlayer, final AudioItem item) {
			super();
			this.audio = radioPlayer;
			this.item = item;
		}
		
		@Override
		public final void run() {
			audio.removeDialog(Audio208561.DIALOG_PROGRESS);
			audio.trackInfoTask = null;
			// pendingTrackInfoItem is cleared before the fields are set here, and after them in
			// Audio208561_AssetInfoCallback. Either way it is null by the time DIALOG_TRACK_INFO
			// opens.
			audio.pendingTrackInfoItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			
			audio.showingTrackInfo = true;
			audio.showDialog(Audio208561.DIALOG_TRACK_INFO);					
		}
	}
