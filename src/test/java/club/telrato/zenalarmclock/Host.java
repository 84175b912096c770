package club.telrato.zenalarmclock;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import club.telrato.zenalarmclock.services.StopwatchService;
import club.telrato.zenalarmclock.services.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app and Robolectric leaves to the caller: binding the app's services
 * and starting it from the launcher.
 */
final class Host {

    private Host() {
    }

    /**
     * Robolectric connects no bound service by itself: hand the app's own services to bindService,
     * created as Android creates them.
     */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> serviceClass : Arrays.asList(StopwatchService.class, TimerService.class)) {
            Service service = Robolectric.setupService(serviceClass);
            Intent intent = new Intent(app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    static ActivityController<MainActivity> launch() {
        bindServices();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
