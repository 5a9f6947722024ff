package com.IxriVia.sansinternet;

import android.widget.Toast;

final class Audio551096$19 implements Runnable {
    final /* synthetic */ Audio551096 this$0;
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
    
    Audio551096$19(Audio551096 this1)
    {
        super();
        this$0 = this1;
    }
}
