/*
 * Base Android service that holds a partial wake lock and runs posted work on one
 * background-priority looper thread for as long as the service lives. onCreate sets up both;
 * onDestroy releases them; subclasses queue work through runOnWorker.
 */
package api;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

public class BackgroundService extends Service {
    private PowerManager.WakeLock wakeLock;
    private HandlerThread handlerThread;
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        wakeLock.acquire();
        handlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handlerThread.quitSafely();
        wakeLock.release();
    }

    protected void runOnWorker(Runnable runnable){
        // Runnables run one at a time, in posting order, on the worker thread.
        handler.post(runnable);
    }
}
