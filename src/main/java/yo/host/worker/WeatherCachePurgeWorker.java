/*
 * Periodic job that waits for the app model to load, runs a WeatherCachePurgeTask, and completes
 * the work future with success when the task signals that it finished. submitStart defers to
 * AppHost model loading, attachCompleter stores the completer and starts the task, and
 * onPurgeFinished clears the task reference before completing. If the future is cancelled,
 * onWorkerCancel cancels a running task and clears the reference.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.AppHost;
import app.core2.Config;
import app.weather2.WeatherCachePurgeTask;

import log.Logger;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.event.Event;

public class WeatherCachePurgeWorker extends ListenableWorker {

    public WeatherCachePurgeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Logger.info(TAG, "startWork");
        ListenableFuture<Result> result = CallbackToFutureAdapter.getFuture(this::submitStart);
        result.addListener(
                () -> onFutureDone(result),
                WorkerExecutors.executor.get());
        return result;
    }

    private void onFutureDone(ListenableFuture<Result> future) {
        if (future.isCancelled()) {
            onWorkerCancel();
        }
    }

    private Object submitStart(@NonNull Completer<Result> completer) {
        AppHost.getInstance().startModelLoad(() -> attachCompleter(completer));
        return this;
    }

    private void attachCompleter(@NonNull Completer<Result> completer) {
        this.completer = completer;
        startTask();
    }

    private void startTask() {
        Logger.info(TAG, "startTask");
        purgeTask = new WeatherCachePurgeTask();
        purgeTask.onFinishSignal.add(this::onPurgeFinished);
        purgeTask.start();
    }

    private void onPurgeFinished(Event e) {
        Logger.info(TAG, "finished");
        // A null task means cancellation already cleared it, so a finish signal that arrives after
        // cancel leaves the completer alone.
        if (purgeTask == null) return;
        purgeTask = null;
        completer.set(Result.success());
    }

    private void onWorkerCancel() {
        Logger.info(TAG, "onWorkerCancel");
        // There is nothing to cancel when the model had not loaded yet or the task had already
        // finished.
        if (purgeTask == null) {
            return;
        }
        purgeTask.cancel();
        purgeTask = null;
    }

    public static void enqueue(Context context) {
        Logger.info(TAG, "enqueue");

        // The purge runs every 45 minutes when logging is enabled and every 8 days otherwise.
        long duration = Config.logEnabled ? 45 : 8;
        TimeUnit timeUnit = Config.logEnabled ? TimeUnit.MINUTES : TimeUnit.DAYS;

        // The constraints are empty, so the purge needs no network, charging or idle state.
        Constraints constraints = new Constraints.Builder().build();
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, duration, timeUnit)
                        .addTag("weather_cache")
                        .setConstraints(constraints)
                        .build();

        WorkManager instance = WorkManager.getInstance(context);
        // KEEP leaves an existing weather_cache schedule in place, so enqueuing again does not
        // change its period or timing.
        instance.enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    private Completer<Result> completer;
    /**
     * Non-null only while a purge is running. onPurgeFinished and onWorkerCancel both use it as
     * their guard.
     */
    private WeatherCachePurgeTask purgeTask;
    private static final String TAG = "WeatherCachePurgeWorker";
}
