/*
 * Tests the sign-in screen end to end through Harness: registration from an invitation link, the
 * refusals registration must give, login and logout, and password recovery. Each flow fills fields
 * by hint, taps buttons by label, and waits on the texts that the screen or another screen shows.
 * The checks then read the result back from SessionVault, the stored preferences, the service's
 * snapshot, or a direct ApiClient call.
 */
package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StubService;

public class AuthActivityTest extends Harness {
    private static void check(Activity activity, String label) {
        // Matches the first Switch whose label starts with the given text.
        find(activity.getWindow().getDecorView(), Switch.class, label).setChecked(true);
    }

    /** Fills phone, SMS consent and the code the stand-in "sent". */
    private static void verify(Activity activity, String phone) {
        fill(activity, "美国手机号码", phone);
        check(activity, "同意接收本次验证短信");
        tap(activity, "发送验证码");
        untilShown(activity, "验证码已发送");
        // Looks up the code the service recorded for the number, keyed by "+1" and the ten digits.
        // A number typed with a leading 1 has that digit dropped from its digits first.
        fill(activity, "短信验证码", StubService.SMS_CODES.get("+1" + phone.replaceAll("[^0-9]", "").substring(phone.startsWith("1") ? 1 : 0)));
    }

    @Test public void registerFromInvitationLink() throws Exception {
        // The link goes through MainActivity. started() returns the Intent it sent on to the
        // sign-in screen.
        Intent register = started(launch("https://service.example/invite/ABCDEF012345"));
        AuthActivity auth = open(AuthActivity.class, register);
        untilShown(auth, "服务协议与隐私政策版本：2026-01-01-v1");
        // The invitation from the link reaches the field through the pending preference that
        // onCreate reads.
        assertEquals("ABCDEF012345", field(auth, "邀请码", 0).getText().toString());
        verify(auth, "(917) 555-0142");
        fill(auth, "密码", "a-new-password-1");
        check(auth, "我已阅读并同意");
        tap(auth, "注册");
        until(auth::isFinishing);
        String stored = auth.getSharedPreferences("huilife.session.v1", 0).getString("encrypted", "");
        JSONObject session = new SessionVault(auth).read();
        assertEquals("+19175550142", session.getJSONObject("account").getString("email"));
        // The encrypted preference must not hold the session token in plain text.
        assertFalse(stored.contains(session.getString("token")));
        assertNull(auth.getSharedPreferences("invitation", 0).getString("pending", null));
        UserActivity user = open(UserActivity.class, new Intent());
        untilShown(user, "数据与推荐偏好");
        // The invitation raises acct-demo's balance to 820, against the 800 that the uninvited
        // registration below leaves.
        assertEquals(820, StubService.snapshot("acct-demo").getJSONObject("ads").getJSONObject("balances").getInt("acct-demo"));
    }

    @Test public void registrationRefusesWhatTheRulesForbid() throws Exception {
        AuthActivity auth = open(AuthActivity.class, new Intent().putExtra("mode", "register"));
        untilShown(auth, "服务协议与隐私政策版本");
        fill(auth, "美国手机号码", "212-555-0100");
        tap(auth, "发送验证码");
        // No wait is needed here, because the missing consent is reported before any request is
        // made.
        assertTrue(screen(auth).contains("请先同意接收本次验证短信。"));
        check(auth, "同意接收本次验证短信");
        tap(auth, "发送验证码");
        // A number that already has an account is refused when the register-mode code is sent.
        untilShown(auth, "此手机号已注册，请登录或找回密码。");
        verify(auth, "646 555 0177");
        // This password has 9 characters, below the 12-character minimum, so credentials() refuses
        // it before sending.
        fill(auth, "密码", "too-short");
        check(auth, "我已阅读并同意");
        tap(auth, "注册");
        assertTrue(screen(auth).contains("新密码需为12至128个字符。"));
        fill(auth, "密码", "long-enough-password");
        find(auth.getWindow().getDecorView(), Switch.class, "我已阅读并同意").setChecked(false);
        tap(auth, "注册");
        assertTrue(screen(auth).contains("请阅读并勾选同意服务协议与隐私政策。"));
        check(auth, "我已阅读并同意");
        fill(auth, "邀请码", "FFFFFF000000");
        tap(auth, "注册");
        // The service rejects the unknown invitation. After the code is cleared, the same form
        // registers.
        untilShown(auth, "邀请码无效或邀请人账号已注销");
        tap(auth, "清空邀请码");
        tap(auth, "注册");
        until(auth::isFinishing);
        assertEquals(800, StubService.snapshot("acct-demo").getJSONObject("ads").getJSONObject("balances").getInt("acct-demo"));
    }

    @Test public void logInAndOutSignsOutEveryScreen() throws Exception {
        AuthActivity auth = open(AuthActivity.class, new Intent());
        fill(auth, "美国手机号码", "12125550100");
        tap(auth, "登录");
        // An empty password gives the wrong-credentials message without a request.
        assertTrue(screen(auth).contains("手机号或密码不正确，请检查后重试。"));
        fill(auth, "美国手机号码", "112-555-0100");
        fill(auth, "密码", "preview-pass-2026");
        tap(auth, "登录");
        // ApiClient.phone rejects this number before anything is sent.
        assertTrue(screen(auth).contains("请输入有效的美国手机号码。"));
        fill(auth, "美国手机号码", "212 555 0100");
        fill(auth, "密码", "wrong-password-123");
        tap(auth, "登录");
        untilShown(auth, "手机号或密码不正确，请检查后重试。");
        fill(auth, "密码", "preview-pass-2026");
        tap(auth, "登录");
        until(auth::isFinishing);
        String token = new SessionVault(auth).read().getString("token");

        UserActivity user = open(UserActivity.class, new Intent());
        untilShown(user, "数据与推荐偏好");
        AuthActivity account = open(AuthActivity.class, new Intent());
        untilShown(account, "当前账号：+12125550100");
        tap(account, "退出登录");
        untilShown(account, "已退出登录。");
        // The user screen opened earlier reports the sign-out too.
        untilShown(user, "登录状态已变化");
        untilShown(open(UserActivity.class, new Intent()), "请登录后查看个人资料。");
        assertNull(new SessionVault(auth).read());
        // The token was revoked on the service too.
        try { HuiLifeApplication.api(auth).call("/v2/snapshot", null, token); throw new AssertionError("token still works"); }
        catch (ApiClient.Failure failure) { assertEquals("login_required", failure.code); }
    }

    @Test public void passwordRecovery() throws Exception {
        AuthActivity auth = open(AuthActivity.class, new Intent());
        tap(auth, "忘记密码");
        verify(auth, "212-555-0100");
        fill(auth, "新密码", "recovered-password-9");
        tap(auth, "重设密码");
        untilShown(auth, "密码已重设，请用新密码登录。");
        // After the reset, the old password fails at the service itself.
        try { HuiLifeApplication.api(auth).login("2125550100", "preview-pass-2026"); throw new AssertionError("old password works"); }
        catch (ApiClient.Failure failure) { assertEquals("invalid_login", failure.code); }
        // The screen is back in login mode with the phone kept, so only the new password is typed.
        fill(auth, "密码", "recovered-password-9");
        tap(auth, "登录");
        until(auth::isFinishing);
        assertEquals("acct-demo", new SessionVault(auth).read().getJSONObject("account").getString("id"));
    }
}
