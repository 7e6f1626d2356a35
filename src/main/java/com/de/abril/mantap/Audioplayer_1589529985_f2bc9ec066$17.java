package com.de.abril.mantap;

final class Audioplayer_1589529985_f2bc9ec066$17 implements InfoCallback {
   final Audioplayer_1589529985_f2bc9ec066 owner;
   final AudioItem item;

   Audioplayer_1589529985_f2bc9ec066$17(Audioplayer_1589529985_f2bc9ec066 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void onResult(PlaylistInfo info) {
      // Dialog 3 is closed before the track fields are filled and dialog 2 is shown.
      this.owner.removeDialog(3);
      this.owner.cancelPendingLookup();
      this.owner.trackTitle = this.item.title;
      // Without info, artist, album and genre become empty strings rather than null, so later
      // readers need no null checks.
      if (info != null) {
         this.owner.artist = info.artist;
         this.owner.album = info.album;
         this.owner.genre = info.genre;
      } else {
         this.owner.artist = "";
         this.owner.album = "";
         this.owner.genre = "";
      }

      this.owner.comment = "";
      this.owner.trackUrl = this.item.url;
      this.owner.updateTrackInfoViews();
      // ready is set before dialog 2 is shown.
      this.owner.ready = true;
      this.owner.updateControls();
      this.owner.showDialog(2);
   }
}
