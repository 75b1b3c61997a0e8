/*
 * Runs OnlineContentManager's skin update against a local HTTP server. The server serves the bytes
 * put in served by path and counts each request in hits. The tests build campaign JSON whose image
 * URLs point at the server and run the update task until it ends. They then check the stored Skin,
 * how TemplateSelectionActivity shows it, and which images were fetched.
 */
package info.garrevo.mytalkingpet.startup.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.ImageUtils;
import info.garrevo.mytalkingpet.shared.task.Task;
import info.garrevo.mytalkingpet.templates.TemplateSelectionActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The en-US qualifier makes the device country US, which decides which campaigns match.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class OnlineContentManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both maps are concurrent because the server's threads read them while the test thread writes
     * them.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // putIfAbsent followed by get makes concurrent first requests to a path share one
                // counter.
                hits.putIfAbsent(path, new AtomicInteger());
                hits.get(path).incrementAndGet();
                byte[] body = served.get(path);
                // An unknown path gets a 404, and a length of -1 tells HttpExchange there is no
                // body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (body != null) out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each test points the manager at this server's campaign path.
        OnlineContentManager.contentInfoUrl = base + "/campaigns";
        // Default bodies for the two image paths most tests use. Only their bytes matter, because
        // the tests compare files or count requests.
        served.put("/bg.png", new byte[]{1, 2, 3});
        served.put("/banner.png", new byte[]{4, 5});
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String image(String name, String hash) {
        // Builds one image entry with a name, id, hash and server URL. A change of hash is what
        // makes a repeat update fetch the image again.
        return "{\"name\":\"" + name + "\",\"id\":\"1\",\"hash\":\"" + hash + "\",\"url\":\"" + base + "/" + name + "\"}";
    }

    private String campaign(String countries, String app, String imageKey, String image) {
        // The countries argument goes in as raw JSON, so it can be a quoted string or null.
        return "{\"countries\":" + countries + ",\"apps\":[{\"title\":\"" + app + "\"}],\"" + imageKey + "\":" + image
                + ",\"url\":\"https://campaign.example/\",\"tracking_key\":\"spring\"}";
    }

    /** Runs the skin update to its end; returns its error, or null on success. */
    private String update(String campaignList) throws InterruptedException {
        served.put("/campaigns", campaignList.getBytes());
        // result[0] marks that the task ended, and result[1] holds its error, if any.
        final String[] result = new String[2];
        Task<Void, Void> task = OnlineContentManager.makeSkinUpdateTask(app);
        task.addOnExitListener(new Task.ExitListener<Void, Void>() {
            @Override
            public void onExitSuccessfully(Task<Void, Void> caller, Void returnArgument) {
                result[0] = "done";
            }

            @Override
            public void onExitWithError(Task<Void, Void> caller, String errorMessage) {
                result[0] = "done";
                result[1] = errorMessage;
            }
        });
        task.go(null);
        // Up to 3000 rounds of idling the main looper and sleeping 10 ms, so the network threads
        // can progress and their results can be delivered.
        for (int i = 0; i < 3000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("the update never ended", result[0]);
        return result[1];
    }

    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the bytes, and each pixel keeps
        // the given colour.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap shown(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    private int hitsOf(String path) {
        // A path that was never requested counts as 0.
        return hits.containsKey(path) ? hits.get(path).get() : 0;
    }

    /** Native graphics, as the start runs the app: the skin's images are decoded from their files. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storesTheSkinShowsItAndDownloadsOnlyChangedImages() throws Exception {
        // A 40x30 green background and a 60x20 red banner. Their pixels are later sampled at
        // (20,15) and (30,10), which lie inside each image.
        byte[] background = png(40, 30, Color.GREEN);
        byte[] banner = png(60, 20, Color.RED);
        served.put("/bg.png", background);
        served.put("/banner.png", banner);
        String list = "[{\"countries\":\"US\",\"apps\":[{\"title\":\"android_pro\"}],\"background\":" + image("bg.png", "a")
                + ",\"banner\":" + image("banner.png", "b") + ",\"url\":\"https://campaign.example/\",\"tracking_key\":\"spring\"}]";
        assertNull(update(list));

        Skin skin = OnlineContentManager.getCurrentSkin(app);
        // The stored files hold exactly the bytes that were served.
        assertArrayEquals(background, Files.readAllBytes(skin.getBackground(app).toPath()));
        assertArrayEquals(banner, Files.readAllBytes(skin.getBanner(app).toPath()));
        // This campaign has no splash, so none is stored.
        assertNull(skin.getSplash(app));
        assertEquals("https://campaign.example/", skin.getCampaignURL());
        assertEquals("spring", skin.getCampaignTrackingKey());

        // The selection screen reads the stored skin: the banner becomes visible, and the first
        // child of the scenery shows the background.
        TemplateSelectionActivity screen = Robolectric.buildActivity(TemplateSelectionActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.banner).getVisibility());
        assertEquals(Color.RED, shown(screen.findViewById(R.id.banner_image)).getPixel(30, 10));
        ViewGroup scenery = screen.findViewById(R.id.scenery_view);
        assertEquals(Color.GREEN, shown(scenery.getChildAt(0)).getPixel(20, 15));

        // unchanged images are not fetched again; a changed hash is
        assertNull(update(list.replace("\"hash\":\"b\"", "\"hash\":\"c\"")));
        assertEquals(1, hitsOf("/bg.png"));
        assertEquals(2, hitsOf("/banner.png"));
    }

    @Test
    public void aListWithoutThisAppsCampaignStoresAnEmptySkin() throws Exception {
        assertNull(update("[" + campaign("\"US\"", "android_pro", "background", image("bg.png", "a")) + "]"));
        assertNotNull(OnlineContentManager.getCurrentSkin(app).getBackground(app));

        // A list whose only campaign is for android_free clears the stored skin instead of keeping
        // the earlier one.
        assertNull(update("[" + campaign("\"US\"", "android_free", "background", image("bg.png", "a")) + "]"));
        Skin skin = OnlineContentManager.getCurrentSkin(app);
        assertNull(skin.getBackground(app));
        assertNull(skin.getCampaignURL());

        // an empty response holds no campaign either
        assertNull(update("[" + campaign("\"US\"", "android_pro", "background", image("bg.png", "a")) + "]"));
        // An empty body still ends successfully, with no campaign, and it clears the skin just
        // stored.
        assertNull(update(""));
        assertNull(OnlineContentManager.getCurrentSkin(app).getBackground(app));
    }

    @Test
    public void picksTheLastCampaignForThisCountryAndApp() throws Exception {
        served.put("/first.png", new byte[]{1});
        served.put("/last.png", new byte[]{2});
        served.put("/other.png", new byte[]{3});
        // first.png matches US, null countries also matches, GB does not, and the last entry is
        // for android_free. The last match wins, so last.png is chosen and only that image is
        // downloaded.
        String list = "[" + campaign("\"CA,US\"", "android_pro", "splash", image("first.png", "a"))
                + "," + campaign("null", "android_pro", "splash", image("last.png", "a"))
                + "," + campaign("\"GB\"", "android_pro", "splash", image("other.png", "a"))
                + "," + campaign("\"\"", "android_free", "splash", image("other.png", "a")) + "]";
        assertNull(update(list));

        // The chosen image is stored under backend_data/ using its name.
        assertEquals(ImageUtils.getFile(app, "backend_data/last.png"), OnlineContentManager.getCurrentSkin(app).getSplash(app));
        assertEquals(0, hitsOf("/first.png") + hitsOf("/other.png"));
    }

    @Test
    public void aFailedImageDownloadEndsWithAnErrorAndKeepsTheOldSkin() throws Exception {
        // missing.png is not served, so its 404 ends the update with an error.
        String error = update("[" + campaign("\"US\"", "android_pro", "banner", image("missing.png", "a")) + "]");

        assertNotNull(error);
        // No banner is stored from the failed update.
        assertNull(OnlineContentManager.getCurrentSkin(app).getBanner(app));
        // The failed image was requested once and not retried.
        assertEquals(1, hitsOf("/missing.png"));
    }
}
