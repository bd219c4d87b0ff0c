/*
 * Drives AceEspn against a local GameServer, with a bound and logged-in MainActivity as its
 * context. Pay requests are put per fancy id, turned into orders and flushed as POST /logic/...
 * callbacks, and the server's paid flag decides whether an order is dropped or kept. Each test
 * resets the app's static caches, loads the domain injection JSON so that LowSdkEnvir.Domain is
 * filled as it is at runtime, and stops the server afterwards.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telvetro.TestSupport;
import com.telvetro.jean.FileHelper;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.product.xiaomi.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import gameserver.GameServer;

/** Pay requests kept per fancy id, turned into orders and flushed to the joint pay callback. */
@RunWith(RobolectricTestRunner.class)
public class AceEspnTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Must run before Domain.SetUp, because the Domain rec is among the fields it clears.
        TestSupport.resetStatics();
        server = GameServer.Start();
        // What the strap loader's domain injection step sets up.
        LowSdkEnvir.Domain.SetUp(FileHelper.ReadAllText_Utf8(server.File("/data/v2/d1/domain_injection.json")));
    }

    @After
    public void tearDown() {
        server.Stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms for up to 200 tries, about 20 seconds, then asserts once more so that
        // a timeout fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    private List<String> payCallbacks() {
        // Counts only pay callbacks; anything else the server served is ignored.
        return server.Served().stream().filter(s -> s.startsWith("POST /logic/")).collect(Collectors.toList());
    }

    private static AceCmd.ReqPay req(String callBackInfo) {
        AceCmd.ReqPay r = new AceCmd.ReqPay();
        r.fancy_id = "gem";
        r.call_back_info = callBackInfo;
        // The same 600 pennies that Ace_Pay is given below.
        r.item_total_price_penny = 600;
        r.item_count = 1;
        return r;
    }

    @Test
    public void ordersAreKeptUntilTheServerAnswersPaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before Ace_Bind and Ace_Login, building AceEspn throws, so a bound, logged-in activity
        // is a precondition.
        assertThrows(RuntimeException.class, () -> new AceEspn(main));
        main.Ace_Bind("Game");
        main.Ace_Login("p");
        // Runs the login's queued answer so that the session exists before AceEspn is built.
        ShadowLooper.idleMainLooper();

        AceEspn espn = new AceEspn(main);
        espn.PutRequire(req("cb1"));
        espn.PutRequire(req("cb2"));
        // A second put under the same fancy id does not replace the first. The latest request is
        // returned first: cb2 now, and cb1 once cb2 is consumed.
        assertEquals("cb2", espn.GetRequire("gem").call_back_info);
        assertNull(espn.GetRequire("other"));
        // With no request for the fancy id, no order is made and the call returns false.
        assertFalse(espn.TransformRequire_ToOrder_AndFlush("other", "o0", "", false));

        // The billing stand-in's own answer stays queued on the main looper: Ace_Pay is pending.
        main.Ace_Pay("gem", 600, "Gem", 1, "cb2", "");
        assertTrue(espn.TransformRequire_ToOrder_AndFlush("gem", "order-1", "ext", false));
        waitFor(() -> payCallbacks().size() == 1);
        String order = payCallbacks().get(0);
        // The callback path is built from the joint id, the channel id and the product id, and the
        // body carries the request's call_back_info and the order id.
        assertTrue(order, order.startsWith("POST /logic/" + LowSdkEnvir.Joint.getRec().LowSdkJointId + "/xiaomi/p1001 "));
        assertTrue(order, order.contains("\"call_back_info\":\"cb2\"") && order.contains("\"id\":\"order-1\""));
        // Only the consumed request is removed; cb1 is the one returned now.
        assertEquals("cb1", espn.GetRequire("gem").call_back_info);
        // Waits after the callback arrived. Because the server has not reported the order paid,
        // order-1 stays stored for a later flush.
        Thread.sleep(300);
        assertNotNull("not paid: kept", espn.GetOrder("order-1"));

        // From here on the server answers paid, so the next order is removed and the engine gets a
        // pay success.
        server.SetPaid(true);
        assertTrue(espn.TransformRequire_ToOrder_AndFlush("gem", "order-2", "ext", false));
        waitFor(() -> espn.GetOrder("order-2") == null);
        waitFor(() -> TestSupport.unityMessages().stream().anyMatch(m -> m.startsWith("Game.AceAck_Pay: ")));
        assertTrue(TestSupport.unityMessages().contains("Game.AceAck_Pay: {\"pay_success\":true,\"fancy_id\":\"gem\"}"));
        // order-2 consumed cb1, leaving no request under gem.
        assertNull(espn.GetRequire("gem"));

        // The kept order goes again on a flush of all orders, quietly.
        espn.FlushAllOrder();
        waitFor(() -> espn.GetOrder("order-1") == null);
        // The three callbacks are order-1, order-2 and order-1 again from the flush.
        assertEquals(3, payCallbacks().size());
    }
}
