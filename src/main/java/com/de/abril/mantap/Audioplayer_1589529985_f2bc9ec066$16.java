package com.de.abril.mantap;

final class Audioplayer_1589529985_f2bc9ec066$16 implements Fetcher.Callback {
   final Audioplayer_1589529985_f2bc9ec066 owner;
   final AudioItem item;

   Audioplayer_1589529985_f2bc9ec066$16(Audioplayer_1589529985_f2bc9ec066 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void onResult(LoadResult result) {
      // Every result goes to the owner together with the item it was fetched for.
      this.owner.handleLoadResult(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -1 and -3 keep the message; other failures are dropped without any change.
      if (code == -3 || code == -1) {
         this.owner.errorMessage = message;
      }

   }
}
