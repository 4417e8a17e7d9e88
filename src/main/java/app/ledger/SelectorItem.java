/*
 * Builds the row of option chips shown while editing a bill record. buildOptionsFull takes the
 * theme's menu keys, or the default menu, and removes duplicates. It may add payer, member,
 * contact and merchant keys, then drops keys isAllowed rejects for the record and book. Each
 * remaining key becomes one SelectorItem, or one per tag, in menu order. Each item's label shows
 * either the chosen value or a placeholder, and checked says whether a value is set.
 */
package app.ledger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import accessibility.rule.sync.Splitter;
import accessibility.rule.sync.BillTheme;

import ledger.BillRecord;
import ledger.BillBook;
import ledger.Account;
import ledger.CommonGroup;
import ledger.FormState;
import ledger.Tag;

import app.util.MiscUtils;

/** 记账选择器可见项目。 */
public class SelectorItem {
  /**
   * Type codes that tell item kinds apart. The menu keys cash and baoxiao map to TYPE_ACCOUNT and
   * TYPE_CLAIM.
   */
  public static final int TYPE_TIME = 1;
  public static final int TYPE_MEMBER = 2;
  public static final int TYPE_TAG = 3;
  public static final int TYPE_DISCOUNT = 4;
  public static final int TYPE_CLAIM = 5;
  public static final int TYPE_MORE = 6;
  public static final int TYPE_PAYER = 7;
  public static final int TYPE_MERCHANT = 8;
  public static final int TYPE_BOOK = 9;
  public static final int TYPE_ACCOUNT = 10;
  public static final int TYPE_CONTACT = 11;

  public int type;
  public String label;
  public boolean checked;
  /**
   * Extra data for an item. Member items carry the split member count here.
   */
  public Object tag;

  public SelectorItem(int type, String label, boolean checked) {
    this.type = type;
    this.label = label;
    this.checked = checked;
  }

  /** 确保菜单包含收付人与成员；缺少成员时插在收付人之后。 */
  public static void ensurePayerMember(List<String> menu) {
    // For example, a menu of time and tag becomes payer, member, time, tag. If payer already sits
    // at index 2 and member is missing, member is inserted at index 3.
    if (!menu.contains("payer")) {
      menu.add(0, "payer");
    }
    if (!menu.contains("member")) {
      menu.add(menu.indexOf("payer") + 1, "member");
    }
  }

  public static String formatDate(long time, boolean showTime) {
    // With showTime the shared formatter decides the format. Otherwise only year, month and day
    // are shown in a fixed Chinese pattern.
    if (showTime) {
      return MiscUtils.formatDate(time);
    }
    return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE)
        .format(new Date(time));
  }

  /** 判断菜单项在当前记录与账本下是否可用。 */
  public static boolean isAllowed(String key, BillRecord record, BillBook book) {
    // Records with income 3 reject seven keys: account, payer, member, reimbursement, more,
    // contact and merchant. Time, tag, book, discount and unknown keys stay allowed.
    if (record.income == 3) {
      return !"cash".equals(key)
          && !"payer".equals(key)
          && !"member".equals(key)
          && !"baoxiao".equals(key)
          && !"more".equals(key)
          && !"contact".equals(key)
          && !"merchant".equals(key);
    }
    // Books with a sync id drop reimbursement, contact and merchant. Other records allow every
    // key.
    if (book != null && book.hasSyncId()) {
      return !"baoxiao".equals(key) && !"contact".equals(key) && !"merchant".equals(key);
    }
    return true;
  }

  public static List<SelectorItem> buildOptions(
      BillRecord record,
      BillBook book,
      List<Tag> tags,
      FormState member,
      FormState payer,
      CommonGroup merchant) {
    // Short form with no account and no contact, using a default theme.
    return buildOptionsFull(record, book, null, tags, member, payer, null, merchant, new BillTheme());
  }

  /** 生成记账界面选项。 */
  public static List<SelectorItem> buildOptionsFull(
      BillRecord record,
      BillBook book,
      Account account,
      List<Tag> tags,
      FormState member,
      FormState payer,
      CommonGroup contact,
      CommonGroup merchant,
      BillTheme billTheme) {
    ArrayList<SelectorItem> options = new ArrayList<>();
    // A null record yields an empty list rather than an error.
    if (record == null) {
      return options;
    }
    BillTheme theme = billTheme != null ? billTheme : new BillTheme();
    List<String> menuKeys =
        theme.billEditMenu != null ? theme.billEditMenu : BillTheme.DEFAULT_BILL_MENU;
    // Going through a LinkedHashSet removes repeated keys while keeping the first position of
    // each.
    ArrayList<String> ordered = new ArrayList<>(new LinkedHashSet<>(menuKeys));
    // 主账本（非类型 3 的记录）保证收付人与成员项可见。
    if (book != null && book.isPrimaryBook() && record.income != 3) {
      ensurePayerMember(ordered);
    }
    // 已有联系人/商家时，若菜单中缺少对应项则补在末尾。
    if (contact != null && isAllowed("contact", record, book) && !ordered.contains("contact")) {
      // Appended at the end only when the menu lacks the key, a value exists and the key is
      // allowed.
      ordered.add("contact");
    }
    if (merchant != null && isAllowed("merchant", record, book) && !ordered.contains("merchant")) {
      ordered.add("merchant");
    }

    // Records keys already turned into items, so each key emits its items only once.
    Set<String> seen = new LinkedHashSet<>();
    for (String key : ordered) {
      // Null keys and keys rejected for this record and book are skipped. Unknown keys fall
      // through to the default case and add nothing.
      if (key == null || !isAllowed(key, record, book)) {
        continue;
      }
      switch (key) {
        case "tag":
          if (!seen.add(key)) {
            break;
          }
          // Each selected tag becomes its own checked item with a # prefix. With no tags, one
          // unchecked placeholder stands in.
          if (tags != null && !tags.isEmpty()) {
            for (Tag tag : tags) {
              options.add(new SelectorItem(TYPE_TAG, "#" + tag.name, true));
            }
          } else {
            options.add(new SelectorItem(TYPE_TAG, "标签", false));
          }
          break;
        case "time":
          if (!seen.add(key)) {
            break;
          }
          // A record without a bill time shows the current time.
          long time = record.billTime != null ? record.billTime : System.currentTimeMillis();
          options.add(new SelectorItem(TYPE_TIME, formatDate(time, theme.billShowTime), false));
          break;
        case "payer":
          if (!seen.add(key)) {
            break;
          }
          // With no payer chosen, the unchecked placeholder reads payee for income 1 and payer
          // otherwise.
          options.add(
              new SelectorItem(
                  TYPE_PAYER,
                  payer != null
                      ? payer.name
                      : (record.income == 1 ? "收款人" : "付款人"),
                  payer != null));
          break;
        case "member":
          if (!seen.add(key)) {
            break;
          }
          // The item is checked when the record's members JSON parses to a splitter or a member is
          // chosen. A parsed splitter also stores its member count as the tag.
          Splitter splitter = Splitter.fromJson(record.members);
          SelectorItem memberItem =
              new SelectorItem(TYPE_MEMBER, member != null ? member.name : "成员", splitter != null || member != null);
          if (splitter != null) {
            memberItem.setTag(splitter.members.size());
          }
          options.add(memberItem);
          break;
        case "baoxiao":
          if (!seen.add(key)) {
            break;
          }
          // Objects.equals treats a null flag as not set, so only the value 1 marks the record as
          // awaiting reimbursement.
          boolean claim = Objects.equals(record.canReimbursement, 1);
          options.add(new SelectorItem(TYPE_CLAIM, claim ? "待报销" : "报销", claim));
          break;
        case "more":
          if (!seen.add(key)) {
            break;
          }
          boolean noBudget = Objects.equals(record.excludeBudget, 1);
          boolean noStats = Objects.equals(record.noStatistics, 1);
          // The label names the budget exclusion, the income and expense exclusion, or both. It
          // uses the generic label when neither flag is 1, and the item is checked if either flag
          // is set.
          String excludeLabel =
              (noBudget && noStats)
                  ? "不计入预算&收支"
                  : (noBudget ? "不计入预算" : (noStats ? "不计入收支" : "不计入"));
          options.add(new SelectorItem(TYPE_MORE, excludeLabel, noBudget || noStats));
          break;
        case "merchant":
          if (!seen.add(key)) {
            break;
          }
          options.add(new SelectorItem(TYPE_MERCHANT, merchant != null ? merchant.name : "商家", merchant != null));
          break;
        case "book":
          if (!seen.add(key)) {
            break;
          }
          options.add(new SelectorItem(TYPE_BOOK, book != null ? book.name : "账本", book != null));
          break;
        case "cash":
          if (!seen.add(key)) {
            break;
          }
          options.add(new SelectorItem(TYPE_ACCOUNT, account != null ? account.name : "账户", account != null));
          break;
        case "contact":
          if (!seen.add(key)) {
            break;
          }
          options.add(new SelectorItem(TYPE_CONTACT, contact != null ? contact.name : "联系人", contact != null));
          break;
        case "discount":
          if (!seen.add(key)) {
            break;
          }
          // A positive discount is shown with two decimals in the default locale, for example 5.5
          // becomes 5.50. A null or non-positive discount shows an unchecked placeholder.
          if (record.discount != null && record.discount > 0) {
            options.add(new SelectorItem(TYPE_DISCOUNT, String.format(Locale.getDefault(), "优惠 %.2f", record.discount), true));
          } else {
            options.add(new SelectorItem(TYPE_DISCOUNT, "优惠", false));
          }
          break;
        default:
          break;
      }
    }
    return options;
  }

  public Object getTag() {
    return tag;
  }

  public int getType() {
    return type;
  }

  public String getLabel() {
    return label;
  }

  public boolean isChecked() {
    return checked;
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
