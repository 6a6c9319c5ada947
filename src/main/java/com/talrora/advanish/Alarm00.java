/*
 * Receives the alarm that AdvanishService schedules and starts that service again, which keeps its
 * chain of passes going.
 */
package com.talrora.advanish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm00 extends BroadcastReceiver {
    @Override
	public void onReceive(Context arg0, Intent arg1) {
		Intent i = new Intent(arg0, AdvanishService.class); 
	    arg0.startService(i);
	    }
	
}
