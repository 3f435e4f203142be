package com.lorlemex.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorlemex.activity.MintGlobalVariables;

public class MintReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("MintLog", " Received broadcast!!!");

    // Every received broadcast starts the activity named in MintGlobalVariables.CURRENT_ACTIVITY.
    // A receiver's context is no Activity, so the start needs FLAG_ACTIVITY_NEW_TASK.
    Intent i = new Intent();
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.setClassName("com.lorlemex", MintGlobalVariables.CURRENT_ACTIVITY);
    context.startActivity(i);
  }

}
