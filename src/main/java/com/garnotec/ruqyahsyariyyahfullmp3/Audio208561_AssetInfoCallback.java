/*
 * Takes a track info lookup result for one AudioItem, loads it into the owning Audio208561's track
 * info fields, and replaces DIALOG_PROGRESS with DIALOG_TRACK_INFO. trackInfoTask and
 * pendingTrackInfoItem are both set to null.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208561_AssetInfoCallback implements TrackInfoListener {

		final Audio208561 audio;

		final AudioItem item;
		
		Audio208561_AssetInfoCallback(final Audio208561 radioPlayer, final AudioItem item) {
			super();
			this.audio = radioPlayer;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audio.removeDialog(Audio208561.DIALOG_PROGRESS);
			audio.trackInfoTask = null;
			audio.trackInfoTitle = item.title;

			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {	
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}

			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			
			audio.showingTrackInfo = true;
			audio.pendingTrackInfoItem = null;
			audio.showDialog(Audio208561.DIALOG_TRACK_INFO);
		}
	}
