package net.mideren.filemanagerlib.Task;

import android.os.Handler;

import java.util.Hashtable;

/**
 * Forwards the first value for a key at once; values arriving within the delay
 * are collapsed and the latest one is forwarded when the delay ends.
 */
public class Debouncer {
    public interface Listener {
        void onValueReady(String key, Object value);
    }

    private Listener listener;
    // Marks a key as waiting with no newer value
    private Object sentinel = new Object();
    private Hashtable<String, Object> pending = new Hashtable<String, Object>();
    private int delayMs;
    private Handler handler = new Handler();

    /**
     * The Handler binds to the Looper of the thread that constructs this object. Delayed re-checks
     * run on that thread.
     */
    public Debouncer(int delayMs) {
        this.delayMs = delayMs;
    }

    public void onValueReady(final String key, Object value) {
        // First value for a key: it is forwarded at once, and the key is marked with the sentinel
        // for delayMs. Later values only replace the pending entry; null values are ignored.
        if (!pending.containsKey(key)) {
            if (listener != null && value != sentinel) {
                listener.onValueReady(key, value);
            }
            pending.put(key, sentinel);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Object value = pending.get(key);
                    pending.remove(key);
                    if (value != sentinel) {
                        // A newer value arrived during the window. Feeding it back in forwards it
                        // and opens a new window. For example, with 250 ms and values at 0, 100
                        // and 200 ms, the first is sent at 0, the 200 ms value at 250, and the
                        // window then runs to 500.
                        Debouncer.this.onValueReady(key, value);
                    }
                }
            };

            handler.postDelayed(r, delayMs);
        } else if (value != null) {
            pending.put(key, value);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
