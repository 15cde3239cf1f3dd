/*
 * Robolectric tests of the merchant workbench: the application form with its field checks and
 * optional licence photo, the store profile and its public switch, products and stock, and
 * recording finished cash sales. open signs in, reaches the workbench from the main screen's tab,
 * and keeps that main screen and the captured intent in fields; again reuses the intent to open a
 * second copy, so open must run first. With two copies on one account, a test changes data on one
 * and then acts on the other's older view, which is how the conflict refusals are reached.
 */
package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MerchantActivityTest extends Harness {
    private static final String CHECK = "请检查填写内容后重试。";
    private MainActivity main;
    private Intent workbench;

    /** Signs in, then opens the workbench from the 入驻 tab as a user would. */
    private MerchantActivity open(String phone, String password) throws Exception {
        signIn(phone, password);
        main = launch(null);
        tap(main, "入驻");
        tap(main, "入驻申请与商家工作台");
        // Keeps the intent the tab started so again can open the same screen without going through
        // the tab.
        workbench = started(main);
        return again();
    }

    /** The same workbench opened once more, e.g. on another screen of the same phone. */
    private MerchantActivity again() {
        MerchantActivity merchant = open(MerchantActivity.class, workbench);
        untilShown(merchant, "入驻状态：");
        return merchant;
    }

    private static void fillApplication(Activity activity) {
        fill(activity, "店铺名称", "金门茶餐厅"); fill(activity, "城市", "Flushing"); fill(activity, "街道地址", "133-24 Roosevelt Ave");
        fill(activity, "邮编", "11354"); fill(activity, "联系人姓名", "陈先生"); fill(activity, "美国联系电话", "(718) 555-0199");
        fill(activity, "联系邮箱", "chen@jinmen.example"); fill(activity, "经营介绍", "港式茶餐厅，供应早茶、烧腊和奶茶。");
    }

    /**
     * Reads the activity's status view directly, which also lets tests clear it between attempts.
     */
    private static String status(MerchantActivity activity) { return activity.status.getText().toString(); }

    private static String dialogMessage() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test public void applyWithLicencePhotoGoesToReview() throws Exception {
        MerchantActivity merchant = open("+12125550100", "preview-pass-2026");
        untilShown(merchant, "入驻状态：notApplied");
        tap(merchant, "填写入驻申请");
        fillApplication(merchant);
        // A three-digit postcode is refused, while the five-plus-four form entered next is
        // accepted.
        fill(merchant, "邮编", "113");
        tap(merchant, "提交审核");
        assertEquals(CHECK, status(merchant));
        fill(merchant, "邮编", "11354-1234");
        tap(merchant, "选择营业执照照片");
        Intent chooser = started(merchant);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(merchant).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(jpeg("licence.jpg", 320, 200, false)));
        untilShown(merchant, "营业执照照片：已准备");
        assertTrue(screen(merchant).contains("11354-1234"));
        tap(merchant, "提交审核");
        untilShown(merchant, "入驻申请已提交审核。");
        String shown = screen(merchant);
        assertTrue(shown, shown.contains("入驻状态：pending") && shown.contains("申请已送达，资料仅对本人和管理员可见，请等待审核。"));
        assertFalse(shown.contains("填写入驻申请"));
    }

    @Test public void applicationRefusesBadFieldsAndGoesWithoutPhoto() throws Exception {
        MerchantActivity merchant = open("+17185550102", "neighbor-pass-2026");
        tap(merchant, "填写入驻申请");
        tap(merchant, "提交审核");
        assertEquals(CHECK, status(merchant));
        // Each row breaks one field of an otherwise valid form: a letter in the postcode, an email
        // domain without a dot, an email with a space instead of an at sign, a three-character
        // business description, and the street address "12 A".
        String[][] bad = {{"邮编", "1135a"}, {"联系邮箱", "chen@jinmen"}, {"联系邮箱", "chen jinmen.example"}, {"经营介绍", "茶餐厅"}, {"街道地址", "12 A"}};
        for (String[] field : bad) {
            fillApplication(merchant);
            fill(merchant, field[0], field[1]);
            // Clearing the status first makes the assertion see this round's refusal, not the one
            // left from the round before.
            merchant.status.setText("");
            tap(merchant, "提交审核");
            assertEquals(field[1], CHECK, status(merchant));
        }
        fillApplication(merchant);
        // A seven-digit number with no area code gets its own phone message instead of the generic
        // one.
        fill(merchant, "美国联系电话", "555-0199");
        tap(merchant, "提交审核");
        assertEquals("请输入有效的美国手机号码。", status(merchant));
        fillApplication(merchant);
        // The second copy submits with no photo and succeeds; the first copy, still showing its
        // form, then submits and is refused because a pending application now exists.
        MerchantActivity other = again();
        tap(other, "填写入驻申请");
        fillApplication(other);
        assertTrue(screen(other).contains("营业执照照片：未选择（可选）"));
        tap(other, "提交审核");
        untilShown(other, "入驻状态：pending");
        assertTrue(screen(other).contains("申请已送达"));
        tap(merchant, "提交审核");
        untilShown(merchant, "已有待审核或已通过的申请，请刷新查看进度。");
    }

    @Test public void storeEditedAndMadePublicAfterStaleRevision() throws Exception {
        MerchantActivity stale = open("+13475550101", "merchant-pass-2026");
        untilShown(stale, "入驻状态：approved");
        // This copy opens the editor before the other copy saves, so it holds the older revision.
        tap(stale, "编辑店铺资料与公开状态");
        MerchantActivity other = again();
        tap(other, "编辑店铺资料与公开状态");
        find(other.getWindow().getDecorView(), Switch.class, "在逛店页面公开展示").setChecked(false);
        tap(other, "保存店铺资料");
        assertEquals("店铺将保持不公开。 ", dialogMessage());
        confirm();
        untilShown(other, "店铺资料已保存。");

        fill(stale, "店铺名称", "福满楼生鲜超市");
        fill(stale, "店铺介绍", "每日新鲜蔬果海鲜，周末特价");
        tap(stale, "保存店铺资料");
        confirm();
        // The service refuses the older revision, and only a refresh brings in the other copy's
        // save, including the switch turned off.
        untilShown(stale, "资料已被更新，请刷新后重新检查再保存。");
        tap(stale, "刷新云端资料");
        untilShown(stale, "已刷新；保存前请核对资料。");
        Switch visible = find(stale.getWindow().getDecorView(), Switch.class, "在逛店页面公开展示");
        assertFalse(visible.isChecked());
        visible.setChecked(true);
        tap(stale, "保存店铺资料");
        assertEquals("店铺资料与启用商品将公开展示。", dialogMessage());
        confirm();
        untilShown(stale, "店铺资料已保存。");
        assertTrue(screen(stale).contains("福满楼生鲜超市"));

        // The main screen kept by open leads to the shop list, where the newly public store
        // appears under its new name.
        tap(main, "逛店与购物车");
        ShopActivity shops = open(ShopActivity.class, started(main));
        untilShown(shops, "福满楼生鲜超市");
    }

    @Test public void productAddedWithStockAndEditedInPlace() throws Exception {
        MerchantActivity merchant = open("+13475550101", "merchant-pass-2026");
        tap(merchant, "新增商品与库存");
        fill(merchant, "商品名称", "韭菜");
        // A zero price fails the checks, while a price written with a dollar sign is accepted.
        fill(merchant, "售价", "0");
        fill(merchant, "库存", "15");
        tap(merchant, "保存商品与库存");
        assertEquals(CHECK, status(merchant));
        fill(merchant, "售价", "$2.49");
        tap(merchant, "保存商品与库存");
        untilShown(merchant, "韭菜 · 库存 15");
        tap(merchant, "韭菜 · 库存 15");
        assertTrue(screen(merchant).contains("2.49"));
        fill(merchant, "库存", "9");
        tap(merchant, "保存商品与库存");
        untilShown(merchant, "韭菜 · 库存 9");
        String shown = screen(merchant);
        assertFalse(shown, shown.contains("韭菜 · 库存 15"));
        // The name appears only once, so the edit replaced the row rather than adding a second
        // one.
        assertEquals(shown, shown.indexOf("韭菜"), shown.lastIndexOf("韭菜"));
    }

    @Test public void cashSaleShowsChangeAndLowersStock() throws Exception {
        MerchantActivity merchant = open("+13475550101", "merchant-pass-2026");
        tap(merchant, "记录已完成的线下销售");
        String shown = screen(merchant);
        assertTrue(shown, shown.contains("活虾 · $12.50 · 库存 12") && !shown.contains("冷冻榴莲"));
        // The index picks a quantity field in list order, so this sells three of the first product
        // and two of the shrimp.
        field(merchant, "销售数量", 0).setText("3");
        field(merchant, "销售数量", 1).setText("2");
        fill(merchant, "税额", "2.75");
        fill(merchant, "已收到金额", "40");
        tap(merchant, "核对并记录已完成的销售");
        // Worked total: two shrimp at 12.50 make 25.00, plus 2.75 tax is 27.75, leaving 5.97 for
        // three of the first product at 1.99; 40.00 received less 33.72 gives 6.28 change.
        assertEquals("合计 $33.72；实收 $40.00；找零 $6.28。不会发起在线收款。", dialogMessage());
        confirm();
        untilShown(merchant, "销售与库存已记录。");
        shown = screen(merchant);
        // Stock falls by the quantities sold, the shrimp from 12 to 10, and the sale gets a
        // numbered record with its total.
        assertTrue(shown, shown.contains("上海青 · 库存 37") && shown.contains("活虾 · 库存 10") && shown.contains("S0001 · $33.72"));
    }

    @Test public void saleRefusesWrongAmountsAndStaleScreens() throws Exception {
        MerchantActivity merchant = open("+13475550101", "merchant-pass-2026");
        tap(merchant, "记录已完成的线下销售");
        Spinner method = all(merchant.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0);
        // Rows are quantity of the third product, tax, amount received and payment-method index.
        // That product costs 28.99 (eight cost 231.92 below) and has eight in stock, so the rows
        // fail on no quantity, nine over stock, 30 against 29.49 with the second method, tax with
        // a fraction of a cent, and 28 short of 28.99.
        String[][] cases = {{"", "", "10", "0"}, {"9", "", "300", "0"}, {"1", "0.5", "30", "1"}, {"1", "0.005", "40", "0"}, {"1", "", "28", "0"}};
        for (String[] sale : cases) {
            field(merchant, "销售数量", 2).setText(sale[0]);
            fill(merchant, "税额", sale[1]);
            fill(merchant, "已收到金额", sale[2]);
            method.setSelection(Integer.parseInt(sale[3]));
            merchant.status.setText("");
            tap(merchant, "核对并记录已完成的销售");
            assertEquals(String.join(",", sale), CHECK, status(merchant));
        }
        // Leaves the first copy with an exact-amount sale of one unit, 28.99 plus 0.50 tax, which
        // it submits only after the other copy empties the stock.
        fill(merchant, "税额", "0.5");
        fill(merchant, "已收到金额", "29.49");
        method.setSelection(1);
        MerchantActivity other = again();
        tap(other, "记录已完成的线下销售");
        field(other, "销售数量", 2).setText("8");
        fill(other, "已收到金额", "231.92");
        tap(other, "核对并记录已完成的销售");
        confirm();
        untilShown(other, "泰国香米 · 库存 0");
        tap(merchant, "核对并记录已完成的销售");
        assertTrue(dialogMessage().startsWith("合计 $29.49；实收 $29.49；找零 $0.00。"));
        confirm();
        untilShown(merchant, "库存不足或商品已停用，请刷新商品。");

        // A price change on the other copy leaves the first copy's shrimp price of 12.50 outdated,
        // even after it goes back and reopens the sale form.
        tap(other, "活虾 · 库存 12");
        fill(other, "售价", "13");
        tap(other, "保存商品与库存");
        untilShown(other, "活虾 · 库存 12");
        tap(merchant, "返回");
        tap(merchant, "记录已完成的线下销售");
        field(merchant, "销售数量", 1).setText("1");
        fill(merchant, "已收到金额", "12.50");
        tap(merchant, "核对并记录已完成的销售");
        confirm();
        untilShown(merchant, "商品价格已变化，请刷新并重新核对金额。");
    }
}
