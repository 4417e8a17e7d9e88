/*
 * Tests the V3 rule sync against a local rule server, using Robolectric with MMKV as the key-value
 * store. Rules are fetched, applied to a RuleEngine, cached in MMKV and restored without the
 * network. A rejected rule set must leave the applied rules and the cached copy unchanged. Auth
 * failures and an empty URL produce status reasons, and configure() rechecks in the background.
 */
package accessibility.rule.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.util.FileLogger;
import ruleserver.LocalRuleServer;
import rules.RuleEngine;
import rules.RuleSet;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityRuleV3SyncTest {
    File served;
    LocalRuleServer server;
    MMKV kv;

    @Before
    public void setUp() throws Exception {
        FileLogger.initialize(RuntimeEnvironment.getApplication(), "test.log", 1 << 20);
        MMKV.initialize(RuntimeEnvironment.getApplication());
        kv = MMKV.defaultMMKV();
        // The stub rules are copied to a temp file, so the test can rewrite them without touching
        // the stub on disk.
        served = File.createTempFile("rules", ".json");
        Files.copy(Paths.get("stubs/ruleserver/rules.json"), served.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Refresh calls must present "token-1" to succeed; the test reaches the server only
        // through server.url().
        server = new LocalRuleServer(served, 0, "token-1");
    }

    @After
    public void tearDown() {
        server.stop();
        served.delete();
    }

    /**
     * The cache adapter sends plain sources to RuleSet.parse and general-plus-OCR sections to
     * RuleSet.parseSections, and apply resets the engine. Every sync built on the same kv shares
     * the cached snapshot.
     */
    static AccessibilityRuleV3Sync<RuleSet> syncInto(MMKV kv, RuleEngine engine) {
        return new AccessibilityRuleV3Sync<>(kv, new AccessibilityRuleV3Sync.RuleCache<RuleSet>() {
            @Override
            public RuleSet buildSnapshot(String source, Map<String, JsonObject> sources) {
                return RuleSet.parse(source, sources);
            }

            @Override
            public RuleSet buildSnapshotWithOcr(String source, Map<String, JsonObject> general, Map<String, JsonObject> ocr) {
                return RuleSet.parseSections(source, general, ocr);
            }

            @Override
            public void apply(RuleSet snapshot) {
                engine.reset(snapshot);
            }
        });
    }

    static AccessibilityRuleV3Sync.SyncResult refresh(AccessibilityRuleV3Sync<RuleSet> sync, String url, String jwt) throws Exception {
        // Capacity one is enough, because refresh reports one result through the callback; poll
        // waits at most ten seconds for it.
        BlockingQueue<AccessibilityRuleV3Sync.SyncResult> results = new ArrayBlockingQueue<>(1);
        sync.refresh(url, jwt, results::add);
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void rulesComeFromTheServerThenFromTheCacheAndABadSetKeepsTheOldOne() throws Exception {
        RuleEngine engine = new RuleEngine();
        AccessibilityRuleV3Sync<RuleSet> sync = syncInto(kv, engine);
        AccessibilityRuleV3Sync.SyncResult first = refresh(sync, server.url(), "token-1");
        assertTrue(first.reason, first.success);
        assertTrue(first.changed);
        assertEquals(3, first.ruleCount);
        // The label and package set are read from the engine, which shows that apply ran with the
        // parsed set.
        assertEquals("demo-1", engine.getRuleSet().getLabel());
        assertTrue(engine.getRuleSet().getPackageNames().contains("com.demo.shop"));
        // Fetching the same content a second time still succeeds but reports no change.
        assertFalse(refresh(sync, server.url(), "token-1").changed);

        // Next start: the cached copy is applied without the network.
        RuleEngine restarted = new RuleEngine();
        // A fresh sync on the same kv needs no refresh; restoreSnapshot alone fills the new engine
        // from the cached copy.
        syncInto(kv, restarted).restoreSnapshot();
        assertEquals("demo-1", restarted.getRuleSet().getLabel());

        // The server now sends an OCR flow in the fields part: the old rules stay, the status says why.
        JsonObject bad = JsonParser.parseString(new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        bad.addProperty("version", "demo-2");
        // One entry from ocr_flow_rules is copied into fields under a new key, and the version
        // becomes demo-2. Validation must reject this set.
        bad.getAsJsonObject("fields").add("0b6f3c52-5d1e-4a8e-9c39-1f0e2a7b9a04",
                bad.getAsJsonObject("ocr_flow_rules").get("0b6f3c52-5d1e-4a8e-9c39-1f0e2a7b9a03"));
        Files.write(served.toPath(), bad.toString().getBytes(StandardCharsets.UTF_8));
        AccessibilityRuleV3Sync.SyncResult rejected = refresh(sync, server.url(), "token-1");
        assertFalse(rejected.success);
        assertTrue(rejected.reason, rejected.reason.startsWith("invalid_rules: V3 规则无效") && rejected.reason.contains("ocr_flow_rules"));
        // ruleCount still reports the three rules of the last good set, not the rejected one.
        assertEquals(3, rejected.ruleCount);
        assertEquals("demo-1", engine.getRuleSet().getLabel());
        assertEquals(rejected.reason, sync.currentStatus().reason);
        RuleEngine again = new RuleEngine();
        // Restoring from kv again still gives demo-1, so the rejected set never overwrote the
        // cache.
        syncInto(kv, again).restoreSnapshot();
        assertEquals("demo-1", again.getRuleSet().getLabel());

        assertEquals("http_401", refresh(sync, server.url(), "wrong").reason);
        // A failed check is retried on the next start, not six hours later.
        Files.copy(Paths.get("stubs/ruleserver/rules.json"), served.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        sync.configure(server.url(), "token-1");
        // configure works asynchronously, so success is polled for up to 100 × 50 ms = 5 seconds.
        for (int i = 0; i < 100 && !sync.currentStatus().success; i++) Thread.sleep(50);
        assertTrue(sync.currentStatus().success);
        // An empty URL is refused with "no_api" before any request is made.
        assertEquals("no_api", refresh(sync, "", "token-1").reason);
    }
}
