/*
 * Tests of RuleEngine, RuleSet, AmountParser and AmountDetector against the rule set in
 * stubs/ruleserver/rules.json, read relative to the working directory. setUp reparses that file
 * into container and resets the engine for each test, so a test that edits container affects no
 * other. screen builds accessibility snapshots whose sequence number and time rise with every
 * call. The flow test passes the flow generation each result returns into evaluateFlow and
 * confirmPending. Event types are Android's AccessibilityEvent codes: 32 a window state change,
 * 2048 a content change and 1 a view click.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import accessibility.rule.sync.AccessibilityRuleV3Sync;

/** The rules the engine applies to the rule set that the local rule server serves (stubs/ruleserver/rules.json). */
public class RuleEngineTest {
    static final String WALLET = "com.demo.wallet";
    /**
     * Id of the OCR flow rule in rules.json; a REQUEST_OCR result returns it from getPackageName.
     */
    public static final String OCR_RULE = "0b6f3c52-5d1e-4a8e-9c39-1f0e2a7b9a03";

    JsonObject container;
    RuleEngine engine;
    /**
     * Bumped by screen and before each OCR result; screen stamps time 1000 + seq * 100, so the
     * first snapshot is at 1100 and each later one 100 on.
     */
    long seq;

    @Before
    public void setUp() throws Exception {
        container = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/ruleserver/rules.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        engine = new RuleEngine();
        engine.reset(parse(container));
    }

    static RuleSet parse(JsonObject container) {
        // The set is named test and takes its simple rules from the fields section and its flows
        // from ocr_flow_rules.
        return RuleSet.parseSections("test", AccessibilityRuleV3Sync.section(container, "fields"),
                AccessibilityRuleV3Sync.section(container, "ocr_flow_rules"));
    }

    ScreenSnapshot screen(String activity, int eventType, String... labels) {
        seq++;
        return new ScreenSnapshot(WALLET, activity, 1, seq, 1000 + seq * 100, ScreenSnapshot.Source.ACCESSIBILITY,
                eventType, "", true, "", "", Collections.emptyList(), Arrays.asList(labels));
    }

    @Test
    public void simpleRuleTakesFieldsFromLabelsAndDefaultsForTheRest() {
        RuleEngine.Result r = engine.evaluateLatest(screen("com.demo.wallet.PayResultActivity", 32,
                "返回", "支付成功", "街角便利店", "¥12.50", "商品说明", "矿泉水", "支付方式", "招商银行储蓄卡"));
        assertEquals(RuleEngine.Result.Kind.COMPLETE_FIELDS, r.getKind());
        assertEquals("¥12.50", r.getFields().get("amount"));
        assertEquals("街角便利店", r.getFields().get("shop"));
        assertEquals("矿泉水", r.getFields().get("remark"));
        assertEquals("招商银行储蓄卡", r.getFields().get("account"));
        assertEquals(2, ((Number) r.getFieldValues().get("income")).intValue());

        // The same bill seen again within the window is reported once; a failed payment page matches nothing.
        RuleEngine.Result again = engine.evaluateLatest(screen("com.demo.wallet.PayResultActivity", 2048,
                "支付成功", "街角便利店", "¥12.50", "商品说明", "矿泉水", "支付方式", "招商银行储蓄卡", "完成"));
        assertEquals(RuleEngine.Result.Kind.DEDUPLICATED, again.getKind());
        RuleEngine.Result failed = engine.evaluateLatest(screen("com.demo.wallet.PayResultActivity", 32,
                "支付成功", "街角便利店", "¥3.00", "支付失败"));
        assertFalse(failed.isSuccess());
        RuleEngine.Result otherPage = engine.evaluateLatest(screen("com.demo.wallet.HomeActivity", 32,
                "支付成功", "街角便利店", "¥3.00"));
        assertFalse(otherPage.isSuccess());
    }

    @Test
    public void twoRulesOfOnePriorityOnOnePageConflict() {
        // Rule a01 copied under a new id with only its name changed gives two rules for the same
        // page at one priority.
        JsonObject copy = container.getAsJsonObject("fields").getAsJsonObject("0b6f3c52-5d1e-4a8e-9c39-1f0e2a7b9a01").deepCopy();
        copy.addProperty("name", "副本");
        container.getAsJsonObject("fields").add("0b6f3c52-5d1e-4a8e-9c39-1f0e2a7b9a09", copy);
        engine.reset(parse(container));
        RuleEngine.Result r = engine.evaluateLatest(screen("com.demo.wallet.PayResultActivity", 32,
                "支付成功", "街角便利店", "¥12.50"));
        assertEquals(RuleEngine.Result.Kind.CONFLICT, r.getKind());
    }

    @Test
    public void flowWaitsForAClickThenAsksForOcrThenForConfirmation() {
        // A window change on the bill list starts the flow, which waits for a view click and sets
        // flag 1 for the wallet.
        RuleEngine.Result list = engine.evaluateLatest(screen("com.demo.wallet.BillListActivity", 32, "全部账单", "咖啡 -25.80"));
        assertEquals(RuleEngine.Result.Kind.FLOW_PROGRESS, list.getKind());
        assertEquals("view_clicked", list.waitType);
        assertTrue(engine.hasFlag(WALLET, 1));

        // The click, event type 1, moves the flow to OCR; the two retries go with the two delays
        // 300 and 600.
        RuleEngine.Result click = engine.evaluateLatest(screen("com.demo.wallet.BillListActivity", 1, "咖啡 -25.80"));
        assertEquals(RuleEngine.Result.Kind.REQUEST_OCR, click.getKind());
        assertEquals(OCR_RULE, click.getPackageName());
        assertEquals(Arrays.asList(300L, 600L), click.getRetryDelays());
        assertEquals(2, click.getOcrRetries());

        // An OCR text without an amount does not finish the step; one with an amount asks for confirmation.
        seq++;
        // The rule id and the click's flow generation tie this OCR result to the running flow.
        RuleEngine.Result noAmount = engine.evaluateFlow(OcrResultParser.buildOcrResult(WALLET,
                "com.demo.wallet.BillDetailActivity", 1, seq, 2000 + seq, ocr("账单详情", "商户全称", "某某咖啡店")),
                OCR_RULE, click.getFlowGeneration());
        assertFalse(noAmount.isSuccess());
        seq++;
        RuleEngine.Result confirm = engine.evaluateFlow(OcrResultParser.buildOcrResult(WALLET,
                "com.demo.wallet.BillDetailActivity", 1, seq, 2000 + seq,
                ocr("账单详情", "-25.80", "商户全称", "某某咖啡店", "支付时间", "2026-12-16 10:20")),
                OCR_RULE, click.getFlowGeneration());
        assertEquals(RuleEngine.Result.Kind.REQUEST_CONFIRMATION, confirm.getKind());
        assertEquals("-25.80", confirm.getFields().get("amount"));
        assertEquals("某某咖啡店", confirm.getFields().get("shop"));
        assertEquals(10, confirm.getConfirmTimeout());
        // A pending confirmation is taken once; the second call for the same generation returns
        // false.
        assertTrue(engine.confirmPending(OCR_RULE, confirm.getFlowGeneration(), ++seq));
        assertFalse(engine.confirmPending(OCR_RULE, confirm.getFlowGeneration(), ++seq));
    }

    /**
     * Mimics OCR output for a 1080 by 2400 image: each line is an item with text t and box b of
     * 100, 100 * i, 900, 100 * i + 80, so the third line gets 100, 200, 900, 280.
     */
    public static Map<String, Object> ocr(String... lines) {
        List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("t", lines[i]);
            item.put("b", Arrays.asList(100, 100 * i, 900, 100 * i + 80));
            items.add(item);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("w", 1080);
        map.put("h", 2400);
        map.put("items", items);
        return map;
    }

    @Test
    public void everyBadRuleRejectsTheWholeSetWithTheReason() {
        // A minimal rule that only the edits below break; each message must start with V3 规则无效 and
        // contain the third entry, which for the two empty entries checks the prefix only.
        String good = "{\"name\":\"n\",\"package_name\":\"p\",\"activity\":\"A\",\"conditions\":[\"true\"],\"fields\":{\"amount\":[0]}}";
        // Cases: a key that is not a UUID, an amount regex with a back-reference, a rule with no
        // fields, and an OCR flow rule put into the fields section.
        String[][] bad = {
                {"not-a-uuid", good, "UUID"},
                {"0b6f3c52-5d1e-4a8e-9c39-1f0e2a7b9aaa", good.replace("[0]", "[\"reg,(a)\\\\1,1\"]"), ""},
                {"0b6f3c52-5d1e-4a8e-9c39-1f0e2a7b9aab", good.replace(",\"fields\":{\"amount\":[0]}", ""), ""},
                {"0b6f3c52-5d1e-4a8e-9c39-1f0e2a7b9aac", container.getAsJsonObject("ocr_flow_rules")
                        .get(OCR_RULE).toString(), "ocr_flow_rules"},
        };
        for (String[] rule : bad) {
            Map<String, JsonObject> fields = new HashMap<>();
            fields.put(rule[0], JsonParser.parseString(rule[1]).getAsJsonObject());
            try {
                RuleSet.parse("bad", fields);
                // fail throws AssertionError, which the IllegalArgumentException catch does not
                // swallow, so a rule that parses fails the test.
                fail(rule[1]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("V3 规则无效") && e.getMessage().contains(rule[2]));
            }
        }
    }

    @Test
    public void amountParserReadsMarksSignsSeparatorsAndFullWidthDigits() {
        // Two matches: the ￥ mark and comma stay in the text but not the value, giving -1234.50,
        // and full-width ３０ reads as 30 with 元 kept in its text.
        List<AmountParser.AmountMatch> m = AmountParser.findAllMatches("实付 ￥-1,234.50 优惠 ３０元");
        assertEquals(2, m.size());
        assertEquals(new BigDecimal("-1234.50"), m.get(0).getValue());
        assertEquals("￥-1,234.50", m.get(0).getText());
        assertTrue(m.get(0).isNegative());
        assertEquals(new BigDecimal("30"), m.get(1).getValue());
        assertEquals("３０元", m.get(1).getText());
        // A date's dashes are no minus signs.
        for (AmountParser.AmountMatch match : AmountParser.findAllMatches("2026-12-16")) {
            assertFalse(match.getText(), match.isNegative());
        }
        assertNull(AmountParser.parseFirst("无金额"));
        // With 实付 as the keyword and nearest chosen, the 8.8 after 实付 is taken over the 10 after
        // 原价.
        assertEquals(new BigDecimal("8.8"), AmountParser.parseWithOptions("原价 10 实付 8.8 元",
                new AmountParser.ParseOptions("实付", "", "nearest", false)));
    }

    @Test
    public void amountDetectorNeedsAMarkASignOrAKeywordAndSkipsUnitsDatesAndIds() {
        // 合计 in an earlier label lets a bare 30 count, and ¥ does alone; 30 by itself, a
        // percentage, a date after 支付时间 and a 16-digit order number do not.
        assertTrue(AmountDetector.containsAmount(Arrays.asList("合计", "30")));
        assertTrue(AmountDetector.containsAmount(Collections.singletonList("¥30")));
        assertFalse(AmountDetector.containsAmount(Collections.singletonList("30")));
        assertFalse(AmountDetector.containsAmount(Collections.singletonList("优惠 30%")));
        assertFalse(AmountDetector.containsAmount(Arrays.asList("支付时间", "2026-12-16 10:20")));
        assertFalse(AmountDetector.containsAmount(Collections.singletonList("订单号 2026121612345678")));
    }
}
