/*
 * Runs one screen that signs a phone-number account in, registers one with an SMS code, resets its
 * password, or, when SessionVault already holds a session, shows that account and signs it out.
 * render rebuilds the whole screen for the current mode. Typed text and switch states live in
 * draft, which capture fills from the views on screen, so handlers capture before they read values
 * and before anything re-renders. Register and reset first send a code through the SMS endpoint,
 * then post the body built by credentials(). Register mode also needs the legal document, which
 * loadLegal fetches once, before it will submit.
 */
package com.telverel.huilife.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Switch;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 登录、注册、找回密码与退出登录；会话保存在 SessionVault。 */
public final class AuthActivity extends ScreenActivity {
    /**
     * One of "login", "register" or "reset". It starts from the Intent's "mode" extra, falls back
     * to "login", and changes through go() or after a successful reset.
     */
    private String mode;
    /**
     * The legal document, fetched only in register mode. It stays null until the fetch succeeds,
     * and registration is refused while it is null.
     */
    private JSONObject legal;
    /**
     * Holds form values by key across re-renders. Switches are stored as the strings "true" or
     * "false", so Boolean.parseBoolean reads a missing key as false.
     */
    private final Map<String, String> draft = new HashMap<>();
    /**
     * Holds only the views of the current layout. render clears this map and the next one, and
     * input() or check() refills them.
     */
    private final Map<String, EditText> inputs = new HashMap<>();
    private final Map<String, Switch> switches = new HashMap<>();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        mode = getIntent().getStringExtra("mode") == null ? "login" : getIntent().getStringExtra("mode");
        // An invitation code saved under "pending" prefills the invitation field. It is removed
        // only by a successful registration or by the clear button.
        String pending = getSharedPreferences("invitation", MODE_PRIVATE).getString("pending", null);
        if (pending != null) draft.put("invitation", pending);
        render();
    }

    /**
     * Runs on every resume, so a failed legal fetch is tried again when the user returns to the
     * screen.
     */
    @Override public void onResume() { super.onResume(); loadLegal(); }

    private void loadLegal() {
        // The null check keeps a loaded document from being fetched again on later resumes or mode
        // changes.
        if (mode.equals("register") && legal == null)
            work(() -> legal = HuiLifeApplication.api(this).call("/v1/legal", null, null), "请阅读协议后完成注册。");
    }

    private EditText input(String key, String hint, int max) {
        // Restores the drafted text so that a rebuilt layout shows what was typed before.
        EditText view = field(hint, max, false); view.setText(draft.getOrDefault(key, "")); inputs.put(key, view); return view;
    }

    private Switch check(String key, String label) {
        Switch view = toggle(label, Boolean.parseBoolean(draft.get(key))); switches.put(key, view); return view;
    }

    private void capture() {
        // Copies every live view into draft. Without this, a re-render would rebuild the fields
        // from stale values.
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) draft.put(entry.getKey(), entry.getValue().getText().toString());
        for (Map.Entry<String, Switch> entry : switches.entrySet()) draft.put(entry.getKey(), String.valueOf(entry.getValue().isChecked()));
    }

    /**
     * Trims the value. The password is read raw elsewhere, so spaces count toward its length.
     */
    private String value(String key) { return draft.getOrDefault(key, "").trim(); }

    /**
     * Captures before the switch so the phone number carries into the new mode. loadLegal runs
     * after render so that moving to register starts the fetch.
     */
    private void go(String next) { capture(); mode = next; render(); loadLegal(); }

    private JSONObject session() {
        // Any failure to read the vault is treated as being signed out.
        try { return new SessionVault(this).read(); } catch (Exception error) { return null; }
    }

    @Override protected void render() {
        inputs.clear(); switches.clear();
        JSONObject session = session();
        begin(session != null ? "账号" : mode.equals("register") ? "注册美国惠生活账号" : mode.equals("reset") ? "找回密码" : "登录", this::finish);
        if (session != null) {
            text("当前账号：" + session.optJSONObject("account").optString("email"), 18);
            button("退出登录", () -> work(() -> {
                // A 401 is swallowed so that a token the service already rejects still lets the
                // device sign out. Any other failure propagates, and the vault is then left
                // untouched.
                try { HuiLifeApplication.api(this).call("/v2/auth/logout", new JSONObject(), session.getString("token")); }
                catch (ApiClient.Failure failure) { if (failure.status != 401) throw failure; }
                // clearIf gets the token this screen showed, not whatever the vault holds now.
                new SessionVault(this).clearIf(session.getString("token"));
            }, "已退出登录。"));
            return;
        }
        input("phone", "美国手机号码", 32);
        if (mode.equals("login")) {
            EditText password = input("password", "密码", 128);
            password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button("登录", () -> attempt(() -> {
                capture();
                String phone = value("phone"), secret = draft.getOrDefault("password", "");
                // Checked here so that a bad number or an empty password never reaches the network.
                ApiClient.phone(phone);
                // An empty password fails with the same code as wrong credentials, so the user
                // sees one message for both cases.
                if (secret.isEmpty()) throw new ApiClient.Failure(0, "invalid_login");
                // The work lambda starts the session and then posts finish to the main thread
                // through runOnUiThread.
                work(() -> { new SessionVault(this).startSession(HuiLifeApplication.api(this).login(phone, secret)); runOnUiThread(this::finish); }, "登录成功。");
            }));
            button("创建账号", () -> go("register"));
            button("忘记密码", () -> go("reset"));
            return;
        }
        check("consent", "同意接收本次验证短信（可能产生短信费用）");
        button("发送验证码", () -> attempt(() -> {
            capture();
            // The phone is checked before consent. A valid number with the box unticked therefore
            // reports the consent error.
            String phone = ApiClient.phone(value("phone"));
            if (!Boolean.parseBoolean(draft.get("consent"))) throw new ApiClient.Failure(0, "sms_consent_required");
            // The purpose sent is the current mode, so the service can tell a register code from a
            // reset code.
            work(() -> HuiLifeApplication.api(this).call("/v2/auth/sms-send", new JSONObject().put("phone", phone)
                    .put("purpose", mode).put("consent", true), null), "验证码已发送，请查收短信。");
        }));
        input("code", "短信验证码", 12);
        // Only the hint differs between the modes. Both use the same "password" key, so a typed
        // password survives a switch between them.
        EditText password = input("password", mode.equals("reset") ? "新密码（12至128个字符）" : "密码（12至128个字符）", 128);
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (mode.equals("reset")) {
            button("重设密码", () -> attempt(() -> {
                capture();
                // Validation runs here, before work, so a bad password length or phone number is
                // reported without a request.
                JSONObject body = credentials();
                // After a reset, the screen returns to login with the password and code dropped
                // from draft, while the phone stays filled in.
                work(() -> { HuiLifeApplication.api(this).call("/v2/auth/reset-password", body, null); mode = "login"; draft.remove("password"); draft.remove("code"); },
                        "密码已重设，请用新密码登录。");
            }));
            return;
        }
        // Shows a loading text until loadLegal's reply arrives.
        text(legal == null ? "正在读取服务协议…" : "服务协议与隐私政策版本：" + legal.optString("version"), 14);
        button("服务协议", () -> open("/legal/terms"));
        button("隐私政策", () -> open("/legal/privacy"));
        check("agree", "我已阅读并同意服务协议与隐私政策");
        input("invitation", "邀请码（可选）", 12);
        // Captures first so the other edits survive the render that redraws the now-empty
        // invitation field.
        button("清空邀请码", () -> { capture(); draft.remove("invitation"); getSharedPreferences("invitation", MODE_PRIVATE).edit().remove("pending").apply(); render(); });
        button("注册", () -> attempt(() -> {
            capture();
            if (legal == null) throw new ApiClient.Failure(0, "request_failed");
            // ApiClient.acceptance receives the agree flag. The tests show that an unticked box is
            // refused before anything is sent.
            JSONObject body = credentials().put("legal", ApiClient.acceptance(legal, Boolean.parseBoolean(draft.get("agree"))));
            // A blank invitation is left out of the body entirely.
            if (!value("invitation").isEmpty()) body.put("invitationCode", value("invitation"));
            work(() -> {
                JSONObject login = HuiLifeApplication.api(this).call("/v2/auth/register", body, null);
                // The reply is validated before SessionVault stores it as a session.
                ApiClient.validateLogin(login);
                new SessionVault(this).startSession(login);
                // The stored invitation is dropped only after the account is created, so a failed
                // attempt keeps it for a retry.
                getSharedPreferences("invitation", MODE_PRIVATE).edit().remove("pending").apply();
                runOnUiThread(this::finish);
            }, "注册成功。");
        }));
    }

    /** Phone, code and a password of 12 to 128 characters, as register and reset send them. */
    private JSONObject credentials() throws Exception {
        String secret = draft.getOrDefault("password", "");
        // The bounds are inclusive, so 12 and 128 characters pass. A 9-character password such as
        // "too-short" fails with invalid_password.
        if (secret.length() < 12 || secret.length() > 128) throw new ApiClient.Failure(0, "invalid_password");
        return new JSONObject().put("phone", ApiClient.phone(value("phone"))).put("code", value("code")).put("password", secret);
    }

    private void open(String path) {
        // Captures so the draft survives while the browser is in front.
        capture();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example" + path)));
    }
}
