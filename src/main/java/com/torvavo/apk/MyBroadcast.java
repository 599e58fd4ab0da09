/*
 * Handles broadcasts for the app. On the package-name-plus-".shortcut" action (the one
 * BaseMapActivity.ScreenWakeup sends), it checks the running task and launches MainView into a new
 * or reset task when another package is in front.
 */
package com.torvavo.apk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.Helper;

/*
* 檔案描述：繼承BroadcastReceiver 建立廣播接收
*/
public class MyBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        String strPackageNameShortCut =  context.getPackageName() + ".shortcut";
        if(strAction.equals(strPackageNameShortCut) == true){
            Tcpservice.LogE("Broadcast","get");
            RunWakeup(context);
        }
    }

    private void RunWakeup(Context context) {
        try {
            Tcpservice.LogI("Broadcast","start");
            String strRunningPackageName  = Helper.getRunningTaskName(context);
            String strPackageName = context.getApplicationContext().getPackageName();
            // Empty names become "empty" for logging; if both lookups return empty, they compare
            // equal and nothing is launched.
            if(strRunningPackageName.equals("")) strRunningPackageName = "empty";
            if(strPackageName.equals("")) strPackageName = "empty";
            Tcpservice.LogE("RunningPackageName",strRunningPackageName);
            Tcpservice.LogE("PackageName",strPackageName);
            // The launch flags bring an existing task forward or reset it, rather than stacking a
            // new MainView on top.
            if(strRunningPackageName.equals(strPackageName) == false){
                Intent intent = new Intent(Intent.ACTION_MAIN);
                ComponentName name = new ComponentName(context,MainView.class);
                intent.setComponent(name);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            // Failures are only logged, so a broadcast never crashes the receiver.
            Tcpservice.Log("Wakeup ex : " + ex.getMessage());
        }
    }

}
