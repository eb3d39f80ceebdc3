/*
 * Background job that asks the showcase repository to load the landscape showcase and, if the load
 * succeeds, decides whether to queue CheckNewLandscapesWorker. startWork creates a future whose
 * completer is passed through the model load to checkForUpdates. That method either finishes at
 * once when a load is already running, or starts a load and waits on onShowcaseLoadFinished.
 * handleLoadResult detaches the listener, and doCheckForUpdates turns a load error into failure or
 * otherwise schedules the new-landscape check and reports success. Static helpers enqueue the job
 * as a delayed one-time request or as a periodic request that needs a network.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.AppHost;
import app.core2.Config;
import app.time.DateTimeUtil;

import log.Logger;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task2;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

public class CheckShowcaseVersionWorker extends ListenableWorker {

    public CheckShowcaseVersionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Logger.info(TAG, "startWork");
        ListenableFuture<Result> result = CallbackToFutureAdapter.getFuture(this::submitCheck);
        result.addListener(
                () -> onFutureDone(result),
                WorkerExecutors.executor.get());
        return result;
    }

    private Object submitCheck(@NonNull Completer<Result> completer) {
        // The showcase repository is used only after the model load finishes; runCheck is the
        // callback for that load.
        AppHost.getInstance().startModelLoad(() -> runCheck(completer));
        return this;
    }

    private void runCheck(@NonNull Completer<Result> completer) {

        checkForUpdates(completer);
    }

    private void checkForUpdates(@NonNull Completer<Result> completer) {
        Logger.info(TAG, "checkForUpdates: ...");
        LandscapeShowcaseRepository showcaseRepository = YoModel.INSTANCE.getShowcaseRepo();
        // A load that is already running counts as success and is not waited on. This run then
        // registers no listener and schedules no new-landscape check.
        if (showcaseRepository.isShowcaseLoading()) {
            Logger.info(TAG, "Task is already running");
            completer.set(Result.success());
            return;
        }

        showcaseRepository.requestLoadShowcaseTask(true);
        // The listener is kept in a field so that handleLoadResult and onWorkerCancel can both
        // remove the same instance.
        loadFinishedListener = e -> handleLoadResult(completer, e);
        showcaseRepository.onShowcaseLoadFinished.add(loadFinishedListener);
    }

    private void handleLoadResult(Completer<Result> completer, Task2 e) {
        // A cancelled load task is ignored and the listener stays registered, so the future stays
        // pending until a later finish that is not cancelled, or until the worker is cancelled.
        if (e.isCancelled()) return;
        YoModel.INSTANCE.getShowcaseRepo().onShowcaseLoadFinished.remove(loadFinishedListener);
        doCheckForUpdates(completer, e);
    }

    private void doCheckForUpdates(@NonNull Completer<Result> completer, Task2 e) {
        Logger.info(TAG, "doCheckForUpdates: finished task.getError()...\n" + e.getError());
        // Any load error ends the run as failure and skips the new-landscape scheduling.
        if (e.getError() != null) {
            completer.set(Result.failure());
            return;
        }

        scheduleNewLandscapesCheck();
        completer.set(Result.success());
    }

    private void onFutureDone(@NonNull ListenableFuture<Result> future) {
        if (future.isCancelled()) {
            onWorkerCancel();
        }
    }

    private void onWorkerCancel() {
        Logger.info(TAG, "onWorkerCancel");
        // The field is null when checkForUpdates returned early or the model load never finished,
        // because no listener was registered in those cases.
        if (loadFinishedListener != null) {
            YoModel.INSTANCE.getShowcaseRepo().onShowcaseLoadFinished.remove(loadFinishedListener);
        }
    }

    /**
     * Enqueue delayed showcase request
     */
    public static void enqueueDelayed(long delayMillis, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build();
        // REPLACE drops any pending showcase_delayed request, so the delay starts over on each
        // call. Example: calling with 5000 and then with 60000 ms leaves only the 60000 ms
        // request.
        Operation op = workManager.enqueueUniqueWork("showcase_delayed", ExistingWorkPolicy.REPLACE, request);
        op.getResult();
    }

    public static void enqueuePeriodic(Context context) {
        Logger.info(TAG, "enqueue");

        // The period is 60 minutes when logging is enabled and 25 hours otherwise.
        long duration = Config.logEnabled ? 60 : 25;
        TimeUnit timeUnit = Config.logEnabled ? TimeUnit.MINUTES : TimeUnit.HOURS;

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, duration, timeUnit)
                        .addTag("showcase")
                        .setConstraints(constraints)
                        .build();

        WorkManager instance = WorkManager.getInstance(context);
        // KEEP leaves an already scheduled showcase periodic work in place, so repeated calls do
        // not reset its period.
        instance.enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    private void scheduleNewLandscapesCheck() {
        // While a notification is already pending, no further check is queued.
        if (GeneralSettings.isNewLandscapesNotificationPending()) {
            return;
        }
        long now = DateTimeUtil.now();
        long lastCheckGmt = GeneralSettings.getNewLandscapesCheckGmt();
        // A stored time of zero counts as never set. The first check is placed one interval ahead,
        // so this run only seeds the time and enqueues nothing unless the override below applies.
        if (lastCheckGmt == 0) {
            lastCheckGmt = now + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS;
            GeneralSettings.setNewLandscapesCheckGmt(lastCheckGmt);
        }

        boolean shouldCheck = now >= lastCheckGmt;
        // When logging is enabled, or the install version code is below 644, the check is queued
        // on every successful run regardless of the stored time.
        if (Config.logEnabled || GeneralOptions.INSTANCE.getInstallVersionCode() < 644) {
            shouldCheck = true;
        }

        if (shouldCheck) {
            CheckNewLandscapesWorker.enqueue(getApplicationContext());
        }
    }

    /**
     * Null until checkForUpdates registers a listener.
     */
    private EventListener<Task2> loadFinishedListener;
    private static final String TAG = "CheckShowcaseVersionWorker";

}
