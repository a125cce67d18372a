/*
 * Checks the framework's non-HTTP calls against a started test server, its own database and a
 * local Redis. The `@BeforeAll` step writes one cache entry before `TestSupport.start`, so the
 * `cache` test can compare where entries go before and after the server knows a Redis address.
 * `payments` moves two pay records through their statuses and checks both the database row and the
 * `PayKit` reads. `events` holds event handlers at a latch to observe the bus queue, and
 * `resultsDataAndControllers` round-trips results and data and calls a controller that has no
 * role.
 */
package app.core;

import com.google.common.eventbus.Subscribe;
import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenPay;
import com.velsavan.ZenResult;
import com.velsavan.domain.PayDO;
import com.velsavan.domain.TagModel;
import com.velsavan.enums.ZenAction;
import com.velsavan.interfaces.IEvent;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.OptimizeKit;
import com.velsavan.kit.PayKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.TagKit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPooled;

import static app.core.TestSupport.query;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Issue 9: what an application calls besides HTTP (payments, events, cache), on MariaDB and Redis.
 */
class AppCallsTest {
    /**
     * Schema name shared by `TestSupport.start` and every `query` call in this class.
     */
    private static final String DB = "t_calls";
    /**
     * Plain Redis client acting as another instance: it reads and writes keys directly, bypassing
     * `CacheKit`, to show where `CacheKit` stored them.
     */
    private static final JedisPooled other = new JedisPooled("redis://127.0.0.1:6379");
    /**
     * Captured in `start` before the server starts and checked later in `cache`.
     */
    private static String localBeforeStart;

    @BeforeAll
    static void start() throws Exception {
        // no Redis address has been read yet: CacheKit keeps its entries in the process
        other.del("r9:local");
        CacheKit.set("r9:local", "in process", 1);
        localBeforeStart = CacheKit.get("r9:local");
        // Must come after the local write above, because from here `CacheKit` is started with the
        // Redis address.
        TestSupport.start(DB);
    }

    @Test
    void payments() throws Exception {
        ZenPay pay = new ZenPay("r9-order", 1200, "wx");
        pay.setScene("shop");
        pay.setAppId("wxapp");
        pay.setOpenId("open-1");
        pay.attach("sku", "A1");
        String id = pay.create("u1");
        // A second record on the same order id, for 300; `getByOrderId` with type 1 later finds
        // it.
        String back = new ZenPay("r9-order", 300, "wx").refound("u1");

        Map<String, Object> row = query(DB, "SELECT * FROM zen_pay WHERE id=?", id).get(0);
        // A fresh payment has type 0 and status 0, and `attach` is stored as JSON text.
        assertEquals("[r9-order, wx, 0, 0, 1200, shop, wxapp, open-1, u1, {\"sku\":\"A1\"}]",
                columns(row, "order_id", "channel", "type", "status", "amount", "scene", "app_id", "open_id", "creator", "attach"));
        assertEquals("A1", PayKit.get(id).getAttach().get("sku"));
        assertEquals(back, PayKit.getByOrderId("r9-order", 1).getId());
        // Both new records are in the queue.
        assertEquals(Set.of(id, back), ids(PayKit.queue()));

        PayKit.setTradeId(id, "T-1");
        PayKit.finish(id);
        PayKit.fail(back);
        assertEquals("T-1", PayKit.get(id).getTradeId());
        assertTrue(PayKit.isFinished(id));
        assertFalse(PayKit.isFinished(back));
        // The list form returns only the finished ids, in input order.
        assertEquals(List.of(id), PayKit.isFinished(List.of(id, back)));
        // The failed refund is the only record with status 3.
        assertEquals(Set.of(back), ids(PayKit.queryByStatus(3)));
        // Finishing or failing a record does not affirm it.
        assertEquals(Set.of(id, back), ids(PayKit.unaffirm()));

        PayKit.affirm(id);
        // Finishing with a result map gives status 2 and stores the map as JSON; `back` is still
        // unaffirmed afterwards.
        PayKit.finish(back, Map.of("code", "OK"));
        assertEquals(4, PayKit.get(id).getStatus());
        Map<String, Object> paid = query(DB, "SELECT status, result FROM zen_pay WHERE id=?", back).get(0);
        assertEquals("[2, {\"code\":\"OK\"}]", columns(paid, "status", "result"));
        assertEquals(Set.of(back), ids(PayKit.unaffirm()));

        // Deletes the row, so one row is left in the table.
        PayKit.remove(id);
        assertNull(PayKit.get(id));
        assertEquals(1, query(DB, "SELECT id FROM zen_pay").size());
    }

    /**
     * Lists the named values in the given order and prints them as "[a, b]"; a missing column
     * prints as null.
     */
    private static String columns(Map<String, Object> row, String... names) {
        return Arrays.stream(names).map(row::get).collect(Collectors.toList()).toString();
    }

    /**
     * Collected into a set so the comparisons ignore order.
     */
    private static Set<String> ids(List<PayDO> list) {
        return list.stream().map(PayDO::getId).collect(Collectors.toSet());
    }

    static class Ping {
        final String text;

        Ping(String text) {
            this.text = text;
        }
    }

    /**
     * The handler blocks on the shared latch for up to 10 s and then records the ping's text; the
     * latch opens once, so later pings pass straight through.
     */
    static class PingEvent implements IEvent<Ping> {
        static final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        static final CountDownLatch gate = new CountDownLatch(1);

        @Subscribe
        @Override
        public void execute(Ping ping) {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the text is still recorded.
                Thread.currentThread().interrupt();
            }
            seen.add(ping.text);
        }
    }

    @Test
    void events() throws Exception {
        EventBusKit.registerEvent(new PingEvent());
        // The later checks expect exactly three texts, so this post must reach no `PingEvent`
        // handler.
        EventBusKit.post("not a ping");
        for (int i = 1; i <= 3; i++) {
            EventBusKit.post(new Ping("r9-" + i));
        }
        // two pool threads hold the first two pings at the gate, the third waits in the queue
        for (int i = 0; i < 250 && EventBusKit.getQueueSize() != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, EventBusKit.getQueueSize());
        PingEvent.gate.countDown();
        for (int i = 1; i <= 3; i++) {
            assertNotNull(PingEvent.seen.poll(5, TimeUnit.SECONDS));
        }
        // No fourth text arrives, so the String post was not handled.
        assertNull(PingEvent.seen.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(0, EventBusKit.getQueueSize());
    }

    /**
     * A controller without @AccessRole.
     */
    public static class NoRole extends ZenController {
        public ZenResult hi(ZenData data) {
            return ZenResult.success("hi");
        }
    }

    @Test
    void resultsDataAndControllers() throws Exception {
        // a failed result read back from its JSON text stays failed, with its action
        ZenResult back = ZenResult.from(ZenResult.fail("bad").toString());
        assertFalse(back.isSuccess());
        assertEquals(ZenAction.FAIL.getValue(), back.getAction());
        assertEquals("bad", back.getMessage());
        // The data 5 survives the JSON round trip and `getInt` reads it back.
        assertEquals(5, ZenResult.from(ZenResult.success().setData(5).toString()).getInt());
        // The int 2 comes back as 2L from `getMap`.
        assertEquals(Map.of("n", 2L), ZenResult.success().setData(Map.of("n", 2)).getMap());
        assertEquals(5, ZenResult.success().put("n", 5).getLong("n"));

        ZenData data = ZenData.create();
        // `k` holds JSON null, so the default "d" is returned.
        data.setO(JsonKit.parse("{\"k\":null}"));
        assertEquals("d", data.get("k", "d"));
        assertEquals(TagKit.getValue(3), new TagModel(TagKit.getValue(3), 3).value());
        // 64 draws of `rand(0, 1)` produce both ends, so both bounds are inclusive.
        assertEquals(Set.of(0, 1), IntStream.range(0, 64).mapToObj(i -> StringKit.rand(0, 1)).collect(Collectors.toSet()));

        // a controller without a role is refused as such, not with an internal error
        OptimizeKit.registerController("r18NoRole", new NoRole());
        assertEquals("缺少访问权限配置", TestSupport.post("/api/r18NoRole/hi", "{}").get("message").getAsString());
    }

    @Test
    void cache() throws Exception {
        assertEquals("in process", localBeforeStart);
        assertFalse(other.exists("r9:local"));

        // started with a Redis address: entries go to Redis with their time to live (minutes)
        CacheKit.set("r9:str", "plain", 2);
        // A time to live of 0 means no expiry, so Redis reports -1.
        CacheKit.set("r9:obj", Map.of("n", 7), 0);
        assertEquals("plain", other.get("r9:str"));
        long ttl = other.ttl("r9:str");
        // 2 minutes is 120 s; the lower bound of 60 leaves room for delay.
        assertTrue(ttl > 60 && ttl <= 120, "ttl " + ttl);
        assertEquals("{\"n\":7}", other.get("r9:obj"));
        assertEquals(-1, other.ttl("r9:obj"));
        // Read as a `Number`, since the JSON value may come back as a long or a double.
        assertEquals(7, ((Number) CacheKit.get("r9:obj", Map.class).get("n")).intValue());

        // a value set by another instance is read through Redis, and a read with clean drops it
        other.set("r9:back", "from other");
        assertEquals("from other", CacheKit.getWithClean("r9:back"));
        assertFalse(other.exists("r9:back"));
        CacheKit.remove("r9:str");
        assertFalse(other.exists("r9:str"));
        // Removed directly, because the test does not remove it through `CacheKit`.
        other.del("r9:obj");
    }
}
