package unnamed;

import static org.robolectric.Shadows.shadowOf;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import start.AppTest;
import java.util.*;

public class NavMenuTest extends AppTest {
    @Test
    public void explore() {
        host.launch(StartUpActivity.class);
        ModuleActivity a = (ModuleActivity) host.top();
        NavMenu menu = a.actionBarController.navMenu;
        View button = a.actionBarController.actionBar.getCustomView().findViewById(IdRes.navmenu_button);
        button.performClick();
        host.settle();
        System.out.println("showing " + menu.isShowing() + " anchor " + menu.anchor.getWidth() + "x" + menu.anchor.getHeight() + " win " + menu.menuWindow.getWidth() + "x" + menu.menuWindow.getHeight());
        List<String> t = new ArrayList<>();
        collect(menu.menuWindow.getContentView(), t);
        System.out.println(t);
        ListView lv = (ListView) menu.menuWindow.getContentView();
        System.out.println("children " + lv.getChildCount() + " count " + lv.getCount());
        RuntimeEnvironment.setQualifiers("+land");
        Configuration c = new Configuration(a.getResources().getConfiguration());
        a.onConfigurationChanged(c);
        System.out.println("cfg " + c.orientation + " " + c.screenWidthDp + "x" + c.screenHeightDp);
        a.getWindow().setAttributes(a.getWindow().getAttributes());
        host.settle();
        System.out.println("after anchor " + menu.anchor.getWidth() + "x" + menu.anchor.getHeight() + " win " + menu.menuWindow.getWidth() + "x" + menu.menuWindow.getHeight());
    }

    static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText() + (v.isShown() ? "" : "(hidden)"));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
