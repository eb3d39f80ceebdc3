/*
 * Started service that tells the app host's cache manager to update the widgets on every start
 * command. It refuses binding.
 */
package widget;

import log.Logger;
import app.core.AppHost;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WidgetUpdateService extends Service {
    public WidgetUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("WidgetUpdateService.onStartCommand(), startId=" + startId);
        AppHost.getInstance().getCacheManager().updateWidgets();
        return 1;
    }

    @Override
    public void onDestroy() {
        Logger.log("WidgetUpdateService.onDestroy()");
    }
}
