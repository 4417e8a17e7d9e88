/*
 * Reads the SchemaDb fixture through BillDatabase after EltaRioManager opens it by path. The tests
 * check which books, accounts, categories, tags and members each query returns or leaves out, and
 * how an account is picked from recognised text. Setup closes any database left open and builds a
 * new file each time, so every test starts from the same rows.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import accessibility.rule.sync.EltaRioManager;
import ledger.AccountGroup;
import ledger.BillType;
import ledger.Tag;

@RunWith(RobolectricTestRunner.class)
public class BillDatabaseTest {
    private File file;
    private BillDatabase db;

    @Before
    public void openTheFlutterDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // BillDatabase is a singleton, so a database left open by an earlier test is closed before
        // the new file is made.
        BillDatabase.getInstance().closeDatabase();
        file = SchemaDb.create(context);
        EltaRioManager.getInstance().openDatabase(file.getPath());
        db = BillDatabase.getInstance();
    }

    /**
     * Renders groups as name:cid,cid joined by |, so both grouping and order fit in one string.
     */
    private static String groups(List<AccountGroup> groups) {
        return groups.stream().map(g -> g.name + ":" + g.children.stream().map(c -> c.cid + "")
                .collect(Collectors.joining(","))).collect(Collectors.joining("|"));
    }

    @Test
    public void readsBooksAccountsCategoriesTagsMembersAndKv() {
        assertEquals(file.getPath(), MMKV.defaultMMKV().decodeString("db_path"));
        // Book 3 is marked deleted and is left out, while book 4, with its sBid, still shows.
        assertEquals("日常,旅行,AA", db.listBillBooks().stream().map(b -> b.name).collect(Collectors.joining(",")));

        // two local books (del NULL and del 0) are counted, so only book 1's visible accounts show
        List<AccountGroup> cash = db.listCashGroups(db.getBillBook(1));
        // Groups follow their sort field, 信用 (sort 1) before 储蓄 (sort 2), and the default group
        // comes last, holding account 4, whose ctid 99 matches no group; account 5, with state 1,
        // does not show.
        assertEquals("信用:3|储蓄:1,2|默认分组:4", groups(cash));
        // The balance comes from the cash_balance entry in app_kv, keyed by account id 1.
        assertEquals("100.50", cash.get(1).children.get(0).balance);

        // Category 4 is deleted, so the expense tree holds only 餐饮 with its child 早餐, and
        // searching 早 finds 早餐 alone.
        List<BillType> tree = BillType.arrangeTree(db.listBillTypes(0));
        assertEquals(1, tree.size());
        assertEquals("早餐", tree.get(0).children.get(0).name);
        assertEquals("早餐", db.searchBillTypes("早", 0).stream().map(t -> t.name).collect(Collectors.joining(",")));
        assertEquals(1, (int) db.getBillType(3).income);

        List<Tag> tags = Tag.buildTree(db.listTags(null));
        assertEquals("出行", tags.get(0).name);
        assertEquals("打车,地铁", tags.get(0).children.stream().map(t -> t.name).collect(Collectors.joining(",")));
        // The tags come back in the order of the ids given, not sorted by id.
        assertEquals("地铁,打车", db.listTagsByIds("3,2").stream().map(t -> t.name).collect(Collectors.joining(",")));
        // Passing an sBid lists the tags that carry it.
        assertEquals("团建", db.listTags("remote").get(0).name);

        // Member 3 is deleted and absent from the list, yet getMember still returns it by id.
        assertEquals("我,小王", db.listMembers(null).stream().map(m -> m.name).collect(Collectors.joining(",")));
        assertEquals(5, (int) db.getMember(2).groupId);
        assertEquals(1, (int) db.getMember(3).status);

        // A second save overwrites the first, and saving null removes the key.
        db.saveKv("kv_auto_def_bid", "1");
        db.saveKv("kv_auto_def_bid", "2");
        assertEquals("2", db.getKvValue("kv_auto_def_bid"));
        db.saveKv("kv_auto_def_bid", null);
        assertNull(db.getKvValue("kv_auto_def_bid"));

        // Closing through the manager also closes BillDatabase, after which lists come back empty
        // rather than failing.
        EltaRioManager.getInstance().closeDB();
        assertFalse(db.isOpen());
        assertTrue(db.listBillBooks().isEmpty());
    }

    @Test
    public void findsTheAccountNamedInRecognisedText() {
        // The text contains 1234, the last four digits of account 1's card number.
        assertEquals(1, (int) db.searchCash("尾号1234消费", null).cid);
        // both names are in the text: the longer one wins
        assertEquals(3, (int) db.searchCash("微信提现到支付宝", null).cid);
        // With book 1 given, 零钱 matches account 2 through its alias.
        assertEquals(2, (int) db.searchCash("零钱", 1).cid);
        // an account without a name matches by alias, and does not spoil a search that also finds another
        assertEquals(4, (int) db.searchCash("花呗信用付", null).cid);
        assertEquals(2, (int) db.searchCash("微信花呗信用付", null).cid);
        // a pay source on its own falls back to its channel's account
        assertEquals(3, (int) db.searchCash("余额宝", null).cid);
        // 旅行卡 belongs to book 2, so a search in book 1 finds nothing.
        assertNull(db.searchCash("旅行卡", 1));
        assertEquals(6, (int) db.searchCash("旅行卡", 2).cid);
        // Blank text finds no account.
        assertNull(db.searchCash("  ", null));
    }

    @Test
    public void tagSearchKeepsMatchingTagsUnderTheirGroup() {
        // Searching 地 keeps the group 出行 with only its matching child 地铁; a match on the group
        // name keeps both children, and no match gives an empty list.
        List<Tag> found = Tag.filterTree(db.listTags(null), "地");
        assertEquals(1, found.size());
        assertEquals("地铁", found.get(0).children.get(0).name);
        assertEquals(1, found.get(0).children.size());
        assertEquals(2, Tag.filterTree(db.listTags(null), "出行").get(0).children.size());
        assertTrue(Tag.filterTree(db.listTags(null), "饭").isEmpty());
    }
}
