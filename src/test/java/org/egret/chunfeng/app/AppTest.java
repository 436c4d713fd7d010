/*
 * Robolectric tests that drive the launcher activity through its update flow against a local HTTPS
 * MockWebServer. Each test first sets fields that shape the server's answers: the hall version, a
 * failing version check, how many zip bodies are cut, which zip is served, and a gate holding zip
 * replies. It then starts the activity and polls with waitFor until the engine's view or a dialog
 * appears. Assertions read the Version shared preferences, the extracted and downloaded files, the
 * recorded zip requests and the text the stub engine shows.
 */
package org.egret.chunfeng.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.leakcanary.RefWatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.egret.chunfeng.numberprogressbar.NumberProgressBar;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the launcher against MockWebServer, which stands in for the update server behind infoUrl. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Serves both as the zip encryption password and as the trust store password.
     */
    private static final String PASS = "<zip-password>";   // UpdataView's zip password
    private static final byte[] MAIN_JS = new byte[20000];
    private static final String BASE = "https://update-server.example:8888/";
    /**
     * Its subject alternative name must match the host in the app's info URL, or the TLS handshake
     * fails.
     */
    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("update-server.example").build();

    static {
        // The fixed seed gives the same 20000 bytes on every run, so the extracted main.js can be
        // compared byte for byte.
        new Random(1).nextBytes(MAIN_JS);
    }

    private final MockWebServer server = new MockWebServer();
    /**
     * Only game.zip requests are added here; version checks are not recorded.
     */
    private final List<RecordedRequest> zipRequests = new ArrayList<>();
    private String hallVersion = "1";
    private boolean versionCheckFails;
    private int zipCuts;              // how many game.zip responses break off mid-body
    private byte[] zip;
    /**
     * A count of zero lets await pass at once. One test sets it to 1 to hold zip replies until the
     * download screen has been checked.
     */
    private CountDownLatch zipGate = new CountDownLatch(0);

    @BeforeClass
    public static void trustTestCertificate() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("update-server", CERT.certificate());
        File store = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, PASS.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
    }

    @Before
    public void startUpdateServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Any request line mentioning version.html gets the version JSON; every other
                // request is served as a zip download.
                if (request.getRequestLine().contains("version.html")) {
                    if (versionCheckFails) {
                        return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                    }
                    // HALL is gameType 0 at hallVersion, and DDZ is gameType 1 at version 3, the
                    // values the first test expects in the preferences.
                    return new MockResponse().setBody("{\"androidpath\":\"" + BASE + "\",\"app\":\"1.0\",\"games\":["
                            + "{\"gameType\":\"0\",\"ver\":\"" + hallVersion + "\",\"folder\":\"HALL\"},"
                            + "{\"gameType\":\"1\",\"ver\":\"3\",\"folder\":\"DDZ\"}]}");
                }
                // Blocks the server thread for up to 10 s. The result is ignored, so a gate that
                // is never released only delays the reply.
                zipGate.await(10, TimeUnit.SECONDS);
                zipRequests.add(request);
                // Strips all non-digits from Range, so bytes=5000- gives 5000; zip requests must
                // carry that header.
                int from = Integer.parseInt(request.getHeader("Range").replaceAll("[^0-9]", ""));
                // Offset 0 gets 200 and any later offset gets 206, each with the zip's tail from
                // that offset. For example, from = 5000 sends zip.length - 5000 bytes.
                MockResponse response = new MockResponse().setResponseCode(from == 0 ? 200 : 206)
                        .setBody(new Buffer().write(zip, from, zip.length - from));
                // Post-decrement: with zipCuts 1, the first zip reply breaks mid-body and the next
                // is whole. With 100, every try breaks.
                return zipCuts-- > 0 ? response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : response;
            }
        });
        // false means the server does not act as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        server.start(8888);   // infoUrl's port; see src/test/resources/hosts
        // Built before each test body runs, so the dispatcher always has a zip. Tests that swap it
        // do so before building the activity.
        zip = zipOf(PASS);
    }

    @After
    public void stopUpdateServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void firstRunUpToDateInstallsBundledHallAndRunsGame() throws Exception {
        // setup runs the lifecycle through onCreate, which starts the update flow.
        app activity = Robolectric.buildActivity(app.class).setup().get();
        waitFor(() -> gameShown(activity));

        assertTrue(new File(activity.getFilesDir(), "egret/" + app.GAME_ID + "/index.html").exists());
        SharedPreferences versions = activity.getSharedPreferences("Version", 0);
        assertEquals("1", versions.getString("HALL", ""));
        assertEquals("DDZ", versions.getString("1", ""));
        assertEquals("3", versions.getString("1DDZ", ""));
        assertEquals("0=1=", versions.getString("gamelist", ""));
        // With hallVersion 1 the bundled hall counts as current, so no zip is fetched.
        assertTrue(zipRequests.isEmpty());
        String shown = ((TextView) MyApplication.getGameEngine().game_engine_get_view()).getText().toString();
        // The stub engine echoes egretRoot joined with gameId, and then the loader URL. This
        // checks that the launcher passed files/egret/GAME_ID and the info's androidpath plus
        // HALL/.
        assertEquals(activity.getFilesDir() + "/egret/" + app.GAME_ID + "\n" + BASE + "HALL/", shown);
        RefWatcher refWatcher = MyApplication.getRefWatcher(activity);
        assertNotNull(refWatcher);
        assertNotEquals(RefWatcher.DISABLED, refWatcher);
    }

    @Test
    public void newerHallIsDownloadedWithProgressUnzippedAndRecorded() throws Exception {
        hallVersion = "2";
        // The gate holds the zip reply so the download layout can be seen before the download
        // ends.
        zipGate = new CountDownLatch(1);
        app activity = Robolectric.buildActivity(app.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.progressBar) instanceof NumberProgressBar);
        zipGate.countDown();
        waitFor(() -> gameShown(activity));

        assertGameUpdated(activity);
    }

    @Test
    public void wrongPasswordZipIsNotRecordedButGameRuns() throws Exception {
        hallVersion = "2";
        // The same bytes encrypted under another password, so extraction with UpdataView's
        // password fails.
        zip = zipOf("not the password");
        app activity = Robolectric.buildActivity(app.class).setup().get();
        waitFor(() -> gameShown(activity));

        // The failed install leaves version 2 unrecorded, yet the game still starts.
        assertNotEquals("2", activity.getSharedPreferences("Version", 0).getString("HALL", ""));
    }

    @Test
    public void brokenDownloadResumesFromBreakPoint() throws Exception {
        hallVersion = "2";
        zipCuts = 1;
        app activity = Robolectric.buildActivity(app.class).setup().get();
        waitFor(() -> gameShown(activity));

        // One cut body gives exactly two zip requests. The second must resume past byte 0, from
        // what the first attempt wrote.
        assertEquals(2, zipRequests.size());
        String range = zipRequests.get(1).getHeader("Range");
        // A non-zero offset with no leading zero, open-ended.
        assertTrue(range, range.matches("bytes=[1-9][0-9]*-"));
        assertGameUpdated(activity);
    }

    @Test
    public void repeatedBreaksAskTheUserAndCancelCloses() throws Exception {
        hallVersion = "2";
        // Every zip reply breaks, so the download never completes and the test waits for the
        // prompt.
        zipCuts = 100;
        app activity = Robolectric.buildActivity(app.class).setup().get();
        waitFor(() -> dialogSays("网络不给力，是否继续"));

        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedVersionCheckAsksAgainOrCloses() throws Exception {
        versionCheckFails = true;
        app activity = Robolectric.buildActivity(app.class).setup().get();
        waitFor(() -> dialogSays("网络出错，是否继续"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The count before the retry, used to prove that the positive button sends a new version
        // check.
        int requests = server.getRequestCount();

        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("确定", ShadowToast.getTextOfLatestToast());
        // Must be a new dialog object, not the first one still reported as latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && dialogSays("网络出错，是否继续"));
        assertTrue(server.getRequestCount() > requests);

        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionIsTheManifestsAndFreeActivityOpens() {
        // Built outside any activity, and expected to report 1.0 as the app version.
        assertEquals("1.0", new UpdataView(RuntimeEnvironment.getApplication(), app.GAME_ID).getVersion());
        assertNotNull(Robolectric.buildActivity(freeactivity.class).setup().get().getWindow());
    }

    private void assertGameUpdated(app activity) throws Exception {
        assertEquals("2", activity.getSharedPreferences("Version", 0).getString("HALL", ""));
        assertArrayEquals(MAIN_JS, Files.readAllBytes(new File(activity.getFilesDir(), "egret/" + app.GAME_ID + "/main.js").toPath()));
        // temp.zip remains after install and must equal the served zip byte for byte, which a
        // resumed download passes only if its offsets line up.
        assertArrayEquals(zip, Files.readAllBytes(new File(activity.getFilesDir(), "temp.zip").toPath()));
    }

    private static boolean gameShown(app activity) {
        View view = MyApplication.getGameEngine().game_engine_get_view();
        // The engine view must be the first child of the content frame, that is, what
        // setContentView last installed.
        return view != null && ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) == view;
    }

    private static boolean dialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Looks only at the latest dialog, and only while it is showing.
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work queued on the main thread, so the click's effects land before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the app's threads bring the condition about. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline. Each pass sleeps 10 ms for the background threads, then runs the
        // main-looper tasks they posted, where the UI changes happen.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] zipOf(String password) throws Exception {
        File file = File.createTempFile("game", ".zip");
        // Deleted so that zip4j creates a new archive at that path instead of reading the empty
        // temporary file.
        file.delete();
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip("main.js");
        // The entry comes from a stream, so its name must come from setFileNameInZip.
        parameters.setSourceExternalStream(true);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(password);
        new ZipFile(file).addStream(new ByteArrayInputStream(MAIN_JS), parameters);
        return Files.readAllBytes(file.toPath());
    }
}
