/*
 * Exercises AliveDetectedHelper against a MockWebServer over HTTPS. The client trusts the server
 * by swapping HttpsURLConnection's default socket factory. One dispatcher answers getConf, check
 * and the risk path, and treats every other path as an image upload. Volatile fields, set by each
 * test, steer the answers. Recorder turns each callback into a line on the events queue, and
 * nextEvent takes those lines in order. getConf and check results are sealed with the helper's own
 * key, which is passed twice to EncryptUtil.
 */
package com.netease.nis.alivedetected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.nis.alivedetected.entity.GetConfigResponse;
import com.netease.nis.alivedetected.utils.DetectState;
import com.netease.nis.basesdk.EncryptUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import mockwebserver3.SocketEffect;
import okhttp3.HttpUrl;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A local HTTPS server plays the liveness servers. Nobody here holds the private key for the
 * helper's fixed RSA key, so the server reads the helper's AES key from the helper itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AliveDetectedHelperTest {
    /**
     * Left without its closing brace so a test can append riskConfig; configResult adds the brace.
     */
    private static final String CONFIG = "{\"token\":\"tok1\",\"actions\":\"123\",\"rgbActions\":\"9\",\"sequenceType\":1,"
            + "\"needHdImage\":true,\"hdActions\":\"2\",\"asyncUploadImage\":true,\"needCloudCheck\":false,"
            + "\"openEnhance\":1,\"openUpDevice\":0,\"nosConfig\":{\"bucketName\":\"bkt\","
            + "\"avatarErrorData\":{\"xNosToken\":\"t0\",\"objectName\":\"avatar-obj\"},"
            + "\"errorImageDatas\":[{\"xNosToken\":\"t1\",\"objectName\":\"act1-obj\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Callbacks may arrive on other threads, so a blocking queue hands their lines to nextEvent.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private SSLSocketFactory defaultFactory;

    // What the played servers answer.
    private volatile AliveDetectedHelper helper;
    /**
     * Volatile because the dispatcher reads these on the server's threads.
     */
    private volatile String configResult = CONFIG + "}";
    private volatile int configCode = 200;
    /**
     * When false, the check result is sent unsealed, which the helper reports as error 2.
     */
    private volatile boolean sealCheck = true;
    private volatile String riskAnswer = "";
    private volatile int uploadCode = 200;
    /**
     * When true, each socket is closed as its response starts, so the helper gets no reply from
     * this host.
     */
    private volatile boolean dropConnections;

    private final DetectCallback callback = new Recorder();

    /** Writes each callback as a line of text to events. */
    private class Recorder implements DetectCallback {
        @Override
        public void onGetConfigSuccess(String token, String actions, boolean asyncUploadImage, boolean needCloudCheck,
                                       String hdActions, GetConfigResponse.NosConfig nosConfig, boolean openEnhance,
                                       boolean openUpDevice) {
            // nosConfig is printed as its bucket name or null, so one string checks all eight
            // values.
            events.add("config " + token + " " + actions + " " + asyncUploadImage + " " + needCloudCheck + " "
                    + hdActions + " " + (nosConfig == null ? null : nosConfig.getBucketName()) + " " + openEnhance
                    + " " + openUpDevice);
        }

        @Override
        public void onError(int code, String msg) {
            events.add("error " + code);
        }

        @Override
        public void onPassed(boolean passed, String token) {
            events.add("passed " + passed + " " + token);
        }
    }

    /**
     * aesKey is an instance field. helper must therefore be set, through newHelper or directly,
     * before any sealed answer is built.
     */
    private String aesKey() throws Exception {
        Field field = AliveDetectedHelper.class.getDeclaredField("aesKey");
        field.setAccessible(true);
        return (String) field.get(helper);
    }

    private MockResponse answer(String result, boolean seal, int code) throws Exception {
        // An unsealed answer goes out as given, which lets a test send a result the helper cannot
        // decrypt.
        String sealed = seal ? EncryptUtil.AESEncrypt(result, aesKey(), aesKey()) : result;
        return new MockResponse.Builder()
                .body(new JSONObject().put("code", code).put("msg", "m").put("result", sealed).toString()).build();
    }

    @Before
    public void startServer() throws Exception {
        // A fresh self-signed certificate for localhost. The client factory below trusts only this
        // certificate.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Changes a process-wide default, which is why stopServer puts the saved factory back.
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    String path = request.getUrl().encodedPath();
                    if (dropConnections) {
                        // The client gets no reply at all, not an error code.
                        return new MockResponse.Builder().onResponseStart(new SocketEffect.CloseSocket()).build();
                    } else if (path.equals("/v1/liveperson/getConf")) {
                        return answer(configResult, true, configCode);
                    } else if (path.equals("/v1/liveperson/check")) {
                        return answer("{\"status\":1}", sealCheck, 200);
                    } else if (path.equals("/risk")) {
                        return new MockResponse.Builder().body(riskAnswer).build();
                    }
                    // Any other path is an upload. For example, PUT /bkt/avatar-obj gets
                    // uploadCode with body ok.
                    return new MockResponse.Builder().code(uploadCode).body("ok").build();
                } catch (Exception e) {
                    // Any failure while building an answer, such as a null helper when aesKey is
                    // read, becomes a 500.
                    return new MockResponse.Builder().code(500).build();
                }
            }
        });
        server.start();
        // Points uploads at the mock server, which is where the tests then find the PUT requests.
        System.setProperty("nos.upload.host", "localhost:" + server.getPort());
        AliveDetector.getInstance().init(app);
    }

    @After
    public void stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.close();
    }

    private AliveDetectedHelper newHelper(String... hosts) {
        // With no hosts given, the mock server is the only host. DetectState is static, so this
        // runs before each helper to avoid reusing an earlier test's list.
        DetectState.setServerHosts(hosts.length > 0 ? hosts : new String[]{"localhost:" + server.getPort()});
        helper = new AliveDetectedHelper("business-key", "session-1");
        return helper;
    }

    private String nextEvent() throws InterruptedException {
        // Waits up to 15 s, so a missing callback fails with "no callback" rather than hanging.
        String event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull("no callback", event);
        return event;
    }

    /**
     * Polls every 20 ms for up to 10 s and returns the final state so that the caller can assert
     * on it.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void requestConfigDeliversTheServersConfig() throws Exception {
        newHelper().requestConfig(callback);
        // sequenceType 1 puts rgbActions 9 before actions 123, giving 9123. openEnhance 1 and
        // openUpDevice 0 arrive as true and false.
        assertEquals("config tok1 9123 true false 02 bkt true false", nextEvent());

        RecordedRequest request = server.takeRequest();
        HttpUrl url = request.getUrl();
        // The getConf request carries version and a non-empty rk in the query, businessKey inside
        // the sealed d parameter, and sessionId in the form body.
        assertEquals("3.3.7", url.queryParameter("version"));
        assertFalse(url.queryParameter("rk").isEmpty());
        JSONObject sealed = new JSONObject(EncryptUtil.AESDecrypt(url.queryParameter("d"), aesKey(), aesKey()));
        assertEquals("business-key", sealed.getString("businessKey"));
        assertTrue(request.getBody().utf8().contains("sessionId=session-1"));

        configResult = "{\"token\":\"tok2\",\"actions\":\"123\",\"rgbActions\":\"9\",\"sequenceType\":0,"
                + "\"needHdImage\":false,\"hdActions\":\"2\"}";
        newHelper().requestConfig(callback);
        // With sequenceType 0 the order flips to 1239. needHdImage false gives null hdActions, and
        // the missing nosConfig gives a null bucket.
        assertEquals("config tok2 1239 false false null null false false", nextEvent());
    }

    @Test
    public void requestConfigTriesNextHostThenFallsBackOrReportsServerError() throws Exception {
        // Binds an ephemeral port and closes it again, leaving a local port that refuses
        // connections.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        dropConnections = true;
        // The first host refuses and the second drops every connection, so no host answers.
        newHelper("localhost:" + closedPort, "localhost:" + server.getPort()).requestConfig(callback);
        String[] fallback = nextEvent().split(" ");
        // Shows that the helper went on to the second host after the first one refused.
        assertTrue(server.getRequestCount() > 0);
        // With every host failed, the helper reports a generated config instead of an error. Its
        // token is reduce1, then 24 letters or digits, then a digit from 1 to 4.
        assertTrue(fallback[1].matches("reduce1[A-Za-z0-9]{24}[1-4]"));
        // The actions field equals the token's last character, at index 31 after the 7-character
        // prefix and the 24 characters.
        assertEquals(fallback[1].substring(31), fallback[2]);
        // The other six values in order: asyncUploadImage and needCloudCheck true, hdActions and
        // bucket null, openEnhance and openUpDevice true.
        assertEquals("true true null null true true", String.join(" ", java.util.Arrays.copyOfRange(fallback, 3, 9)));

        dropConnections = false;
        // A reply that arrives with code 400 is reported as error 2, with no fallback.
        configCode = 400;
        newHelper().requestConfig(callback);
        assertEquals("error 2", nextEvent());
    }

    @Test
    public void requestCheckDeliversPassedWithTokenJoinedToRiskToken() throws Exception {
        // Closes CONFIG with a riskConfig whose apiServer points back at the mock server's /risk
        // path.
        configResult = CONFIG + ",\"riskConfig\":{\"enable\":1,\"pn\":\"pn1\",\"apiServer\":\"localhost:"
                + server.getPort() + "/risk\",\"token\":\"riskTok\",\"offlineToken\":\"offTok\",\"iriskBusinessId\":\"biz\"}}";
        AliveDetectedHelper checked = newHelper();
        checked.requestConfig(callback);
        nextEvent();
        riskAnswer = "r123";
        checked.requestCheck(callback);
        // The risk server's answer r123 is joined to tok1 with an underscore.
        assertEquals("passed true tok1_r123", nextEvent());
        riskAnswer = "";
        checked.requestCheck(callback);
        // An empty risk answer falls back to the config's token, riskTok.
        assertEquals("passed true tok1_riskTok", nextEvent());
        riskAnswer = "r".repeat(42);
        checked.requestCheck(callback);
        // A 42-character risk answer is replaced by offlineToken, offTok.
        assertEquals("passed true tok1_offTok", nextEvent());

        sealCheck = false;
        checked.requestCheck(callback);
        // A check reply that is not sealed comes back as error 2.
        assertEquals("error 2", nextEvent());
    }

    @Test
    public void readmeCallerPassesOnStatusOne() throws Exception {
        // Sets up without newHelper, then starts the check from inside onGetConfigSuccess, so the
        // config and the check run back to back.
        DetectState.setServerHosts("localhost:" + server.getPort());
        AliveDetector.getInstance().init(app);
        AliveDetectedHelper helper = new AliveDetectedHelper("business-key", "session-1");
        // Stored in the field so that aesKey(), and so the dispatcher, can seal answers for this
        // helper.
        this.helper = helper;
        DetectCallback callback = new Recorder() {
            @Override
            public void onGetConfigSuccess(String token, String actions, boolean asyncUploadImage,
                                           boolean needCloudCheck, String hdActions,
                                           GetConfigResponse.NosConfig nosConfig, boolean openEnhance,
                                           boolean openUpDevice) {
                helper.requestCheck(this);
            }
        };
        helper.requestConfig(callback);
        // Without riskConfig, the passed token is tok1 alone.
        assertEquals("passed true tok1", nextEvent());
    }

    @Test
    public void uploadAbnormalImageSendsEachImageWithItsTokenAndDeletesIt() throws Exception {
        File avatar = new File(app.getCacheDir(), "avatar.jpg");
        File action = new File(app.getCacheDir(), "action.jpg");
        Files.write(avatar.toPath(), "avatar-bytes".getBytes(StandardCharsets.UTF_8));
        Files.write(action.toPath(), "action-bytes".getBytes(StandardCharsets.UTF_8));

        // Before any config there is no nosConfig, so nothing is sent and the file stays.
        newHelper().uploadAbnormalImage(avatar.getPath(), 0, "0", app);
        assertEquals(0, server.getRequestCount());
        assertTrue(avatar.exists());

        AliveDetectedHelper uploading = newHelper();
        uploading.requestConfig(callback);
        nextEvent();
        // Takes the getConf request off the queue so that the next takeRequest returns the upload.
        server.takeRequest();
        uploading.uploadAbnormalImage(avatar.getPath(), 0, "0", app);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        // Index 0 uses avatarErrorData. The upload is a PUT to /bucket/object, with its xNosToken
        // as the header and the file bytes as the body.
        assertEquals("PUT /bkt/avatar-obj t0 avatar-bytes", request.getMethod() + " " + request.getUrl().encodedPath()
                + " " + request.getHeaders().get("x-nos-token") + " " + request.getBody().utf8());
        // The file is deleted after a successful upload. That happens asynchronously, hence the
        // wait.
        assertTrue(waitFor(() -> !avatar.exists()));

        uploadCode = 500;
        // Index 1 uses the first errorImageDatas entry, and the 500 reply makes this upload fail.
        uploading.uploadAbnormalImage(action.getPath(), 1, "1", app);
        request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/bkt/act1-obj t1", request.getUrl().encodedPath() + " " + request.getHeaders().get("x-nos-token"));
        // The failure shows only as a log line under the helper's tag, and the file is kept.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("AliveDetectedHelper").stream()
                .anyMatch(log -> log.msg.contains("上传失败"))));
        assertTrue(action.exists());
    }
}
