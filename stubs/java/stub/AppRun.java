/*
 * The start: runs the app under Robolectric as a phone would (stub.Phone), with the server
 * stand-in on this machine, and prints what each screen shows (README: Run).
 *   mvn -q test -Dtest=AppRun [-Dtags=image.hex,...] [-Ddata=server-data.txt]
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galviza.antifake.R;
import com.galviza.antifake.activity.ResultActivity;
import com.galviza.antifake.activity.SensorActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        HttpServer server = ServerStub.start(0, Paths.get(System.getProperty("data", "stubs/server-data.txt")));
        System.setProperty("antifake.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Phone.setUp(true);
        ActivityController<SensorActivity> scanner = Phone.launch(null);
        show("scanner", scanner.get());
        String[] tags = System.getProperty("tags", "stubs/tags/genuine.hex").split(",");
        for (int i = 0; i < tags.length; i++) {
            System.out.println("tag " + tags[i]);
            ActivityController<ResultActivity> result = Phone.scan(scanner, TagStub.load(Paths.get(tags[i])));
            if (result == null) {
                System.out.println("  no result screen");
                continue;
            }
            show("result-" + (i + 1), result.get());
            Phone.back(scanner, result);
        }
        File log = null;
        for (File file : Phone.SDCARD.resolve("galviZaLog").toFile().listFiles((dir, name) -> name.startsWith("RDRJX"))) {
            log = log == null || file.lastModified() > log.lastModified() ? file : log;
        }
        System.out.println("diagnostic log: " + log);
        server.stop(0);
    }

    private static void show(String screen, Activity activity) throws Exception {
        System.out.println("screen " + screen);
        if (activity instanceof SensorActivity) {
            System.out.println("  caption: " + (shown(activity, R.id.lbCaption) ? text(activity, R.id.lbCaption) : "hidden"));
            System.out.println("  update bar: " + (shown(activity, R.id.llytUpdate) ? text(activity, R.id.tvUpdate) : "hidden"));
        } else {
            for (int stage : new int[]{R.id.tcwStage1, R.id.tcwStage2}) {
                View widget = activity.findViewById(stage);
                System.out.println("  stage " + (stage == R.id.tcwStage1 ? 1 : 2) + ": " + (widget.isShown()
                        ? text(widget, R.id.tvCertTitle) + " / " + text(widget, R.id.tvCertContent).replace('\n', ' ') : "hidden"));
            }
            // Robolectric's WebView fetches and renders nothing, unlike a phone's; this reports
            // only the URL last passed to it.
            String page = shadowOf((WebView) activity.findViewById(R.id.wvProductUrl)).getLastLoadedUrl();
            System.out.println("  page: " + (page == null ? "none" : page));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
