/*
 * Android service helpers: a running check that only counts services in the calling app's own
 * process, plus start and stop wrappers. stopServiceIfRunning uses that check so it calls
 * stopService only when the service was found running.
 */
package app.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ServiceHelper {
    public static final String TAG = "ServiceHelper";

    public static boolean isServiceRunning(Context context, String servicesName){
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system is willing to report.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices.size() <= 0) return false;
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            // Both the pid and the class name must match, so an instance of the same class running
            // in another process is not counted.
            if ((service.pid == pid) && servicesName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startService(Context context, Class<? extends Service> serviceClazz) {
        // The Intent is built from the application context rather than the context passed in.
        context.startService(new Intent(context.getApplicationContext(), serviceClazz));
    }

    public static void stopServiceIfRunning(Context context, Class clazz) {
        // Passes the fully qualified class name, which is the form compared against the service's
        // component class name.
        boolean running = isServiceRunning(context.getApplicationContext(), clazz.getName());
        if (running) {
            Log.d(TAG, "Service在运行：" + clazz.getName());
            context.stopService(new Intent(context, clazz));
        }
    }
}
