/*
 * Runs ApiRequest and the task classes over real HTTP against a StoreServer on a free port, with
 * the store URL saved through PrefsStore. Most tests log in first so the user answer is saved
 * before any task runs. ApiRequest answers through a callback that the call helper waits on by
 * idling the main looper, while tasks are waited on with execute().get(). Each test ends by
 * stopping the server and clearing the saved user.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import app.util.PrefsStore;
import server.StoreServer;

/** The app's network layer against the store stand-in, which each test starts on a free port. */
@RunWith(RobolectricTestRunner.class)
public class StoreCallsTest {

    /**
     * Robolectric's application, whose preferences carry the store URL and the saved user between
     * the calls of one test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StoreServer server;
    /**
     * Set by onResponse so a test can check which looper delivered the answer.
     */
    private Looper answeredOn;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and url() gives the address that pointAt saves.
        server = StoreServer.start(0);
        pointAt(server.url());
    }

    @After
    public void stopStandIn() throws Exception {
        server.stop();
        PrefsStore.clearUser(context);
    }

    private void pointAt(String url) throws Exception {
        // The URL sits under data.url beside store_code, the same shape PrefsStoreTest reads back.
        PrefsStore.setStoreInfo(context, new JSONObject().put("store_code", "CM1001").put("data", new JSONObject().put("url", url)));
    }

    /** Sends an ApiRequest and idles the paused main looper until it answers: a JSONObject or the error. */
    private Object call(String method, String path, JSONObject body) throws InterruptedException {
        Object[] answer = new Object[1];
        // Constructing ApiRequest is all the helper does to send it; nothing else is called on it.
        new ApiRequest(context, path, method, body, new JsonCallback() {
            @Override
            public void onResponse(JSONObject result) {
                answeredOn = Looper.myLooper();
                answer[0] = result;
            }

            @Override
            public void onError(Exception e) {
                answer[0] = e;
            }
        });
        // Up to 1000 rounds of idling and a 10 ms sleep, about ten seconds; if nothing arrives the
        // helper returns null.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    private JSONObject login(String password) throws Exception {
        JSONObject answer = (JSONObject) call("POST", "api/user/login",
                new JSONObject().put("username", "owner").put("pwd", password).put("storecode", "CM1001"));
        // The user is saved only on success, so a failed login leaves nothing stored for later
        // calls.
        if (answer.getBoolean("success")) {
            PrefsStore.setUser(context, answer);
        }
        return answer;
    }

    @Test
    public void loginAnswersWithTheUsersData() throws Exception {
        JSONObject user = login("owner123");

        assertTrue(user.getBoolean("success"));
        assertEquals("Asha Rao", user.getJSONObject("data").getString("name"));
        assertEquals("1", user.getJSONObject("data").getString("location_id"));
        assertEquals(2, user.getJSONObject("data").getJSONArray("storeLocs").length());
        assertEquals("Corner Mart", user.getJSONObject("configs").getString("company"));
        // The answer must have been delivered on the main looper.
        assertSame(Looper.getMainLooper(), answeredOn);
    }

    @Test
    public void wrongPasswordAnswersSuccessFalseAndTheMessage() throws Exception {
        JSONObject answer = login("guess");

        assertFalse(answer.getBoolean("success"));
        assertEquals("Wrong username or password.", answer.getString("msg"));
    }

    @Test
    public void serverThatIsDownReachesOnError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port nothing listens on, so the
        // request fails and onError gets the exception.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + port + "/");

        assertTrue(call("POST", "api/user/login", new JSONObject()) instanceof Exception);
    }

    @Test
    public void licenceCallsAreRefused() throws Exception {
        login("owner123");

        // DueDaysTask returns its answer as a JSON string; the licence endpoints answer success
        // false even after a valid login.
        assertFalse(new JSONObject(new DueDaysTask(context, "0").execute().get()).getBoolean("success"));
        JSONObject trial = (JSONObject) call("POST", "api/retailerapi/trialcheck", new JSONObject().put("store_code", "CM1001"));
        assertFalse(trial.getBoolean("success"));
        assertFalse(((JSONObject) call("GET", "api/retailerapi/isactive", null)).getBoolean("success"));
    }

    @Test
    public void stockCheckTaskReadsTheStockOfAProduct() throws Exception {
        login("owner123");

        JSONObject answer = new JSONObject(new StockCheckTask(context, "8901000000017").execute().get());

        assertEquals("40", answer.getJSONArray("stocks").getJSONObject(0).getString("quantity"));
    }

    @Test
    public void customerSearchTaskFindsACustomer() throws Exception {
        login("owner123");

        JSONObject query = new JSONObject().put("searchterm", "98111").put("searchby", "phone");
        JSONObject answer = new JSONObject(new CustomerSearchTask(context, query).execute().get());

        assertEquals("Meena Iyer", answer.getJSONArray("suggestions").getJSONObject(0).getString("name"));
    }

    @Test
    public void tasksMadeTogetherSendTheirOwnRequests() throws Exception {
        login("owner123");

        // Two more tasks with other arguments are made before the first ones run, and the answers
        // still match the first arguments, so each task keeps its own request.
        StockCheckTask stock = new StockCheckTask(context, "8901000000017");
        new StockCheckTask(context, "0000");
        CustomerSearchTask search = new CustomerSearchTask(context, new JSONObject().put("searchterm", "98111").put("searchby", "phone"));
        new CustomerSearchTask(context, new JSONObject().put("searchterm", "00000").put("searchby", "phone"));

        assertEquals("40", new JSONObject(stock.execute().get()).getJSONArray("stocks").getJSONObject(0).getString("quantity"));
        assertEquals("Meena Iyer", new JSONObject(search.execute().get()).getJSONArray("suggestions").getJSONObject(0).getString("name"));
    }

    @Test
    public void anErrorStatusIsShownToTheUser() throws Exception {
        login("owner123");
        // A second server answers every path with 503 and no body; a length of -1 tells HttpServer
        // there is no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        pointAt("http://127.0.0.1:" + failing.getAddress().getPort() + "/");

        // On an error status the task yields null and posts a toast, which shows only after the
        // main looper is idled.
        assertNull(new StockCheckTask(context, "8901000000017").execute().get());
        shadowOf(Looper.getMainLooper()).idle();
        failing.stop(0);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }
}
