package com.de.abril.mantap;

import android.widget.Toast;

final class Audioplayer_1589529985_f2bc9ec066$19 implements Runnable {
   final Audioplayer_1589529985_f2bc9ec066 owner;

   Audioplayer_1589529985_f2bc9ec066$19(Audioplayer_1589529985_f2bc9ec066 activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      // Only dialog 3 is closed here; no track fields change and ready is left as it was.
      this.owner.removeDialog(3);
      // Duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
