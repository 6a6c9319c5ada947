/*
 * Dialog button handler that saves the owner activity's shared preferences and then closes it,
 * whichever button was pressed.
 */
package com.talrora.advanish;

import android.content.DialogInterface;

class SaveAndExitListener implements DialogInterface.OnClickListener {
    final AdVanishMain owner;
    SaveAndExitListener(AdVanishMain Owner) {
        owner = Owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.SaveSharedPref();
        owner.finish();
    }
}
