/*
 * Checks two export helpers against fixed expected strings. Redactor.redact replaces card numbers,
 * phone numbers, ID numbers, emails, URL queries and long numbers with placeholder tags, while
 * amounts such as 128.50 and small counts such as 3 pass through. SnapshotNodes.dedupeNodeKeys
 * thins a list of screen snapshots built by the snapshot helper.
 */
package app.prisato;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RedactionAndDedupeTest {
    @Test
    public void redactsPersonalNumbersAddressesAndQueriesButKeepsAmounts() {
        assertEquals("卡号 <LONG_NUMBER>", Redactor.redact("卡号 6222 0202 0011 2233 445"));
        assertEquals("<PHONE> / <PHONE>", Redactor.redact("+86 13812345678 / 13912345678"));
        assertEquals("身份证 <ID>", Redactor.redact("身份证 11010119900307123X"));
        assertEquals("<EMAIL>", Redactor.redact("zhang.san@example.com"));
        assertEquals("https://pay.example.com/order?<QUERY>", Redactor.redact("https://pay.example.com/order?id=123456789&u=a@b.cn"));
        assertEquals("订单 <NUMBER> 金额 128.50 共 3 笔", Redactor.redact("订单 20261216 金额 128.50 共 3 笔"));
        // A full stop right after an email or a number stays outside the placeholder, so a match
        // must end before trailing punctuation.
        assertEquals("发到 <EMAIL>. 订单 <NUMBER>.", Redactor.redact("发到 zhang.san@example.com. 订单 20261216."));
        // Whitespace-only input is expected to come back as an empty string.
        assertEquals("", Redactor.redact("   "));
    }

    /**
     * Builds the JSON a snapshot carries: a fixed package name, the given activity and each text
     * as a legacy node. The nodes array is always empty, so two snapshots differ only by activity
     * and texts.
     */
    static JsonObject snapshot(String activity, String... texts) {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("package_name", "com.example.pay");
        snapshot.addProperty("activity_name", activity);
        JsonArray legacy = new JsonArray();
        for (String text : texts) {
            legacy.add(text);
        }
        snapshot.add("legacy_nodes", legacy);
        snapshot.add("nodes", new JsonArray());
        return snapshot;
    }

    @Test
    public void exportDropsOnlyConsecutiveRepeatsAndKeepsEachBlankScreenOnce() {
        JsonObject home = snapshot("Home", "首页");
        JsonObject blank = snapshot("Scan");
        JsonObject bill = snapshot("Bill", "账单");
        List<JsonObject> input = new ArrayList<>(Arrays.asList(home, home, blank, bill, blank, home));

        // Trace: the two leading homes collapse to one; the first blank is kept; bill is kept; the
        // second blank is dropped although it does not directly follow the first; the final home
        // is kept because it does not directly follow another home.
        assertEquals(Arrays.asList(home, blank, bill, home), SnapshotNodes.dedupeNodeKeys(input));
    }
}
