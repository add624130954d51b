/*
 * Serves NFC host card emulation: command APDUs pass a visibility and lock-screen filter, then go
 * to one worker thread that owns the ApduProcessor and sends the reply later through
 * sendResponseApdu. Deactivation reaches that thread as a message that ends the session, and a
 * self-repeating 100 ms task on the same looper runs the timeout check, so the processor is only
 * ever used from the worker thread. Processor events leave the service as broadcasts limited to
 * the app's own package.
 */
package com.quarono.transponderapp.nfc;

import app.logic.AppLog;
import app.logic.AppLogic;
import com.quarono.transponderapp.db.TransponderRepository;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class RfidService extends HostApduService {
    /**
     * Created in onCreate and used by every later callback, so those callbacks rely on onCreate
     * having run.
     */
    private WorkerThread worker;

    // Set from the app via setAppVisible() or the "appVisible" start extra.
    private static boolean appVisible;

    private boolean isKeyguardRestricted(KeyguardManager manager)
    {
        return manager.inKeyguardRestrictedInputMode();
    }

    /**
     * Decides per command whether to answer; a false result rejects the command without reaching
     * the worker.
     */
    private boolean shouldProcess()
    {
        // Background mode enabled, must process all commands.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("background_mode", false)) {
            // Background mode skips the visibility, keyguard and screen checks.
            return true;
        }
        // Process only if app is visible.
        if (!appVisible) {
            return false;
        }
        // Abort if keyguard is active
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Below API 22 the older keyguard query is used; from API 22 on, isKeyguardLocked.
        boolean keyguardLocked = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1 ? isKeyguardRestricted(km) : km.isKeyguardLocked();
        if (keyguardLocked) {
            return false;
        }
        // Abort if screen switched off
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    public static void setAppVisible(boolean visible)
    {
        appVisible = visible;
    }

    /**
     * Runs on the worker thread; errors while sending are printed and swallowed so they cannot
     * break APDU handling.
     */
    private class EventBroadcaster implements ApduListener {
        @Override
        public void onEvent(EndCause cause, String msg, byte[] data)
        {
            try {
                Intent intent = new Intent();
                intent.setAction("com.quarono.transponderapp.rfidEvent");
                intent.setPackage(getPackageName());
                // The cause is sent as its ordinal, so receivers must decode it with the same
                // EndCause order.
                intent.putExtra("cause", cause.ordinal());
                intent.putExtra("msg", msg);
                intent.putExtra("data", data);
                sendBroadcast(intent);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate()
    {
        Log.i("RfidService", "onCreate");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        ApduProcessor processor = new ApduProcessor(new EventBroadcaster());
        // The timeout setting is read once at creation; later preference changes need a new
        // service instance.
        processor.setCommTimeout(preferences.getBoolean("comm_timeout", true));

        // The worker starts here; its handler appears asynchronously, which post() waits for.
        worker = new WorkerThread(this, processor);
        worker.start();
    }

    @Override
    public void onDeactivated(int reason)
    {
        AppLog.info("RfidService", "onDeactivated " + reason);
        // Notify the WorkerThread via msg.
        Message msg = Message.obtain();
        // Message 2 makes the worker call finishSession, after any APDU messages already queued.
        msg.what = 2;
        worker.post(msg);
    }

    @Override
    public void onDestroy()
    {
        Log.i("RfidService", "onDestroy");
        // quitSafely lets messages already due run and drops delayed ones such as the next timeout
        // check.
        worker.quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AppLog.info("RfidService", "onStartCommand " + intent + " " + flags + " " + startId);
        // Only an explicit extra changes visibility; starts without it keep the current value.
        if (intent != null && intent.hasExtra("appVisible")) {
            boolean vis = intent.getBooleanExtra("appVisible", false);
            appVisible = vis;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras)
    {
        Log.i("RfidService", "processCommandApdu");
        // A rejected command gets SW_ERROR at once and leaves the processor's session untouched.
        if (!shouldProcess()) {
            return ApduProcessor.SW_ERROR;
        }

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = commandApdu;
        worker.post(msg);
        // Null tells the system the reply comes later, via sendResponseApdu on the worker thread.
        return null;
    }

    // Worker thread processing APDUs and timeout checks on its own looper.
    static class WorkerThread extends HandlerThread {
        /**
         * The service is kept to send replies and to reach the repository for AppLogic.
         */
        private final HostApduService service;
        private final ApduProcessor processor;
        /**
         * Volatile so the posting thread can see the handler created on the worker thread.
         */
        private volatile Handler looperHandler;
        /**
         * Posting-thread copy of looperHandler, filled once by waitForHandler.
         */
        private Handler workerHandler;

        WorkerThread(HostApduService service, ApduProcessor processor) {
            super("RfidService.Worker");
            this.service = service;
            this.processor = processor;
        }

        /**
         * Runs on the worker thread before its loop starts; the handler is created under the lock
         * that waitForHandler waits on.
         */
        @SuppressLint("HandlerLeak")
        @Override
        protected void onLooperPrepared()
        {
            Log.i("WorkerThread", "onLooperPrepared");
            synchronized (this) {
                looperHandler = new Handler(getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // Message 1 carries one command APDU; its reply is sent from here,
                            // which completes the null return of processCommandApdu.
                            case 1:
                            {
                                // Attach the logic on the first command
                                if (!processor.isListening()) {
                                    // Attached on the worker thread on the first command, not in
                                    // onCreate.
                                    AppLogic logic = AppLogic.getInstance(TransponderRepository.getInstance(service));
                                    processor.startListening(logic);
                                }
                                byte[] commandApdu = (byte[]) msg.obj;
                                byte[] reply = processor.processApdu(commandApdu);
                                service.sendResponseApdu(reply);
                                break;
                            }
                            case 2:
                                // Deactivation always ends the session here, whatever state the
                                // processor is in.
                                processor.finishSession();
                                break;
                        }
                    }
                };

                scheduleTimeoutCheck();

                // Wakes callers of post() that blocked before the handler existed.
                notifyAll();
            }
        }

        /**
         * Each run schedules the next, so checks continue every 100 ms for as long as the looper
         * accepts messages.
         */
        private void scheduleTimeoutCheck()
        {
            try {
                // Polls for a communication timeout every 100 ms.
                looperHandler.postDelayed(() -> {
                    processor.checkTimeout();
                    scheduleTimeoutCheck();
                }, 100);
            } catch(IllegalStateException ex) {
                // Ignore
            }
        }

        /**
         * Blocks the calling thread until onLooperPrepared has created the handler; an interrupt
         * does not stop the wait.
         */
        private void waitForHandler()
        {
            if (workerHandler == null) {
                // Synchronize to make sure reference is visible
                synchronized(this) {
                    while(looperHandler == null) {
                        try {
                            wait();
                        } catch(InterruptedException ex) {
                            // Ignore
                        }
                    }
                    // Cached so later posts skip the lock.
                    workerHandler = looperHandler;
                }
            }
        }

        // Called from another thread. Waits until the looper's handler exists.
        void post(Message msg)
        {
            // Messages posted before the looper is ready are not lost; the caller waits instead.
            waitForHandler();
            workerHandler.sendMessage(msg);
        }
    }


}
