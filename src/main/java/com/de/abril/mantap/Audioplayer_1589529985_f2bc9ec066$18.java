package com.de.abril.mantap;

final class Audioplayer_1589529985_f2bc9ec066$18 implements Runnable {
   final Audioplayer_1589529985_f2bc9ec066 owner;
   final AudioItem item;

   Audioplayer_1589529985_f2bc9ec066$18(Audioplayer_1589529985_f2bc9ec066 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Fallback path: the track fields come from the item alone, and every tag field is an empty
      // string.
      this.owner.removeDialog(3);
      this.owner.cancelPendingLookup();
      this.owner.updateControls();
      this.owner.trackTitle = this.item.title;
      this.owner.artist = "";
      this.owner.album = "";
      this.owner.genre = "";
      this.owner.comment = "";
      this.owner.trackUrl = this.item.url;
      this.owner.updateTrackInfoViews();
      // ready is still set, so the track can be used without its info.
      this.owner.ready = true;
      this.owner.showDialog(2);
   }
}
