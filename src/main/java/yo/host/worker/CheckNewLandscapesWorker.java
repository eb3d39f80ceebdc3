/*
 * Runs as a one-time background job that waits for the app model to load, reads the landscape
 * showcase database, and then scans it for a group or landscape marked new but not yet notified.
 * startWork wraps the flow in a future. submitLoad asks AppHost to load the model, setCompleter
 * stores the completer and starts the showcase read, and the onReadShowcaseFinished listener
 * completes the future once the showcase model reports loaded. A hit sets the pending-notification
 * flag in GeneralSettings, and every scan pushes the next check time forward and logs analytics.
 * Cancelling the future detaches the listener.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.AppHost;
import app.core2.Analytics;
import app.core2.PlatformKt;
import app.time.DateTimeUtil;
import app.util2.MiscHelper;

import log.Logger;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task2;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.showcase.GroupModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.landscape.showcase.LocalGroupModel;
import yo.lib.mp.model.landscape.showcase.ShowcaseModel;
import yo.lib.mp.model.options.GeneralSettings;

/**
 * Checks for new landscapes and groups the user was not notified about.
 * If found, marks the new landscapes notification as pending.
 */
public class CheckNewLandscapesWorker extends ListenableWorker {


    public CheckNewLandscapesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Logger.info(TAG, "startWork");
        // getFuture calls submitLoad at once with the completer, but the future resolves only
        // later, when notifyIfShowcaseLoaded sets success. The listener runs on the
        // WorkerExecutors executor however the future ends, and only a cancellation triggers
        // cleanup.
        ListenableFuture<Result> result = CallbackToFutureAdapter.getFuture(this::submitLoad);
        result.addListener(
                () -> onFutureDone(result),
                WorkerExecutors.executor.get());
        return result;
    }

    private Object submitLoad(@NonNull Completer<Result> completer) {
        AppHost.getInstance().startModelLoad(() -> setCompleter(completer));
        // The returned object only serves as a label for the future in its toString output.
        return this;
    }

    private void setCompleter(@NonNull Completer<Result> completer) {
        // The completer is kept in a field because it is completed later from the showcase
        // listener, not from this call chain.
        this.completer = completer;
        loadShowcase();
    }

    private void onFutureDone(@NonNull ListenableFuture<Result> future) {
        if (future.isCancelled()) {
            onWorkerCancel(future);
        }
    }

    private void loadShowcase() {
        MiscHelper.flushCache();
        LandscapeShowcaseRepository showcaseRepository = YoModel.INSTANCE.getShowcaseRepo();
        showcaseRepository.readShowcaseDatabase();
        // The listener stays registered until a loaded model is seen or the work is cancelled, so
        // finish events that arrive before the model is loaded do nothing.
        showcaseRepository.onReadShowcaseFinished.add(onShowcaseRead);
    }

    private void onShowcaseRead(Task2 e) {
        notifyIfShowcaseLoaded();
    }

    private void notifyIfShowcaseLoaded() {
        ShowcaseModel showcaseModel = YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel();
        // A read that finishes with the model still unloaded returns here and leaves the listener
        // attached for a later finish event.
        if (!showcaseModel.isLoaded()) {
            return;
        }
        // Removing the listener before the scan keeps a later read finish from running the scan
        // again and setting the completer a second time.
        YoModel.INSTANCE.getShowcaseRepo().onReadShowcaseFinished.remove(onShowcaseRead);

        checkNewLandscapes();
        completer.set(ListenableWorker.Result.success());
        Logger.info(TAG, "finished");
    }

    /**
     * If new content is found, the new landscapes notification is marked as pending.
     */
    private void checkNewLandscapes() {
        // The scan is required to run on the platform worker thread, which checkThread verifies
        // before any shared model is read.
        PlatformKt.getWorkerThread().checkThread();

        boolean hasNew = false;
        long startTime = System.currentTimeMillis();
        ShowcaseModel showcaseModel = YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel();
        // The scan stops at the first hit. A hit is either a group that is new and unnotified, or,
        // inside an allowed group, a landscape whose local info is new and unnotified. Example: if
        // group 0 has no group flag but its third landscape is new and unnotified, the inner break
        // fires and hasNew then breaks the outer loop.
        for (int i = 0; i < showcaseModel.getGroups().size(); i++) {
            GroupModel groupModel = showcaseModel.getGroups().get(i);
            LocalGroupModel localGroupModel = groupModel.getLocalModel();
            if (localGroupModel.isNew && !localGroupModel.isNotified) {
                hasNew = true;
                break;
            }
            // The id is compared as a string, so the landscape list of group id 13 is never
            // scanned, though its group-level flags above are still checked.
            boolean allowGroupLandscapeList = !("13".equals("" + groupModel.getGroupId()));
            if (allowGroupLandscapeList) {
                for (int j = 0; j < groupModel.serverModel.landscapes.size(); j++) {
                    // Each server landscape id is turned into a URL key to look up its local
                    // LandscapeInfo. A landscape with no local info is skipped and never counts as
                    // new.
                    LandscapeInfo localLandscapeInfo = LandscapeInfoCollection.get(LandscapeServer.resolveFenneRenUrl(Integer.toString(groupModel.serverModel.landscapes.get(j).getId())));
                    if (localLandscapeInfo == null) {
                        continue;
                    }
                    if (localLandscapeInfo.isNew() && !localLandscapeInfo.isNotified()) {
                        hasNew = true;
                        break;
                    }
                }
                if (hasNew) {
                    break;
                }
            }
        }
        
        Logger.infoFormat(TAG, "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - startTime);
        
        Map<String, String> analyticsAttr = new HashMap<String, String>();
        analyticsAttr.put("have_new", Boolean.toString(hasNew));
        // The check event is logged on every scan with have_new true or false. The pending event
        // below is logged only on a hit.
        Analytics.logEvent("new_landscapes_check", analyticsAttr);

        if (hasNew) {
            GeneralSettings.setNewLandscapesNotificationPending(true);
            Analytics.logEvent("new_landscapes_notif_pending", null);
        }

        // The next check time moves one interval ahead whether or not anything was found.
        // CheckShowcaseVersionWorker compares it with the current time before enqueuing this
        // worker again.
        GeneralSettings.setNewLandscapesCheckGmt(DateTimeUtil.now() + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS);
    }

    private void onWorkerCancel(ListenableFuture future) {
        Logger.info(TAG, "onWorkerCancel");
        YoModel.INSTANCE.getShowcaseRepo().onReadShowcaseFinished.remove(onShowcaseRead);
    }

    public static void enqueue(Context context) {
        Logger.info(TAG, "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        // Unique work named show_whats_new with KEEP drops this request while an earlier one under
        // that name is still pending or running. getResult returns the operation's future without
        // waiting on it.
        Operation op = workManager.enqueueUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request);
        op.getResult();
    }

    /**
     * Set once the model has loaded; notifyIfShowcaseLoaded depends on it being non-null.
     */
    private Completer<Result> completer;
    /**
     * One listener instance is held so that the same object that was added can later be passed to
     * remove.
     */
    private final EventListener<Task2> onShowcaseRead = this::onShowcaseRead;
    private static final String TAG = "CheckNewLandscapesWorker";

}
