/*
 * Holds a client's topic, context, label and facility along with a replaceable OkHttp call
 * factory, and runs submitted tasks on one private background thread.
 */
package app.tls;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class ClientBase {
    public final String topic;
    public Context context;
    public String label;
    public String facility;
    /**
     * Volatile, so a factory swapped on the executor thread is seen by callers on other threads.
     */
    public volatile Call.Factory callFactory = new OkHttpClient();

    /**
     * One worker thread runs tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ClientBase(String topic) {
        this.topic = topic;
    }

    public synchronized ClientBase init(Context context, String label, String facility) {
        this.context = context;
        this.label = label;
        this.facility = facility;
        return this;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
