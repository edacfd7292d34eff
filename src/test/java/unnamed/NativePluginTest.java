package unnamed;

import static org.robolectric.Shadows.shadowOf;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import start.AppTest;

public class NativePluginTest extends AppTest {
    public static class DemoScreen extends ModuleActivity {
        @Override
        protected void onResume() {
            super.onResume();
            loadPageData(false);
        }
    }
    public static class DemoService extends Service {
        static Intent received;
        @Override public int onStartCommand(Intent intent, int flags, int id) { received = intent; return START_NOT_STICKY; }
        @Override public IBinder onBind(Intent intent) { return null; }
    }
    public static class DemoIntentService extends IntentService {
        static volatile Intent received;
        public DemoIntentService() { super("demo"); }
        @Override protected void onHandleIntent(Intent intent) { received = intent; }
    }

    static Bundle meta(String name) {
        Bundle b = new Bundle();
        b.putString("com.welbemex.PluginName", name);
        return b;
    }

    void declare() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ActivityInfo a = new ActivityInfo();
        a.name = DemoScreen.class.getName(); a.packageName = pkg; a.metaData = meta("demo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(a);
        ServiceInfo s = new ServiceInfo();
        s.name = DemoService.class.getName(); s.packageName = pkg; s.metaData = meta("demosvc");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(s);
        ServiceInfo s2 = new ServiceInfo();
        s2.name = DemoIntentService.class.getName(); s2.packageName = pkg; s2.metaData = meta("demojob");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(s2);
        KurogoApplication.getCacheManager().initialize();
    }

    @Test
    public void explore() throws Exception {
        declare();
        CacheManager cm = KurogoApplication.getCacheManager();
        System.out.println(cm.pluginsByName + " " + cm.pluginsByClass);
        host.launch(StartUpActivity.class);
        KurogoUrl.getInstance(server.baseUrl() + "/info/index?_kgourl_nativeplugin=%2Fdemo%2Fview").open(host.top());
        host.settle();
        System.out.println(host.describe());
        ModuleActivity top = (ModuleActivity) host.top();
        System.out.println(top.currentUrl + " " + server.requests());
        KurogoUrl.getInstance(server.baseUrl() + "/news/index?_kgourl_nativeplugin=%2Fdemosvc").open(host.top());
        host.settle();
        System.out.println("svc " + DemoService.received + " " + (DemoService.received == null ? null : DemoService.received.getExtras()));
        try {
        KurogoUrl.getInstance(server.baseUrl() + "/alerts/index?_kgourl_nativeplugin=%2Fdemojob").open(host.top());
        host.settle();
        } catch (Throwable t) { t.printStackTrace(System.out); }
        Thread.sleep(500);
        System.out.println("job " + DemoIntentService.received);
    }
}
