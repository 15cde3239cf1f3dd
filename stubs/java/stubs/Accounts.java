/*
 * Part of the service stand-in: a plain stand-in of sign-in. Accounts, passwords and tokens live
 * in memory; an SMS code is "sent" by printing it on the console and keeping it in SMS_CODES.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class Accounts {
    static final String TERMS = "美国惠生活服务协议（预览版）：使用本服务即表示同意遵守平台规则。";
    static final String PRIVACY = "美国惠生活隐私政策（预览版）：我们只为提供服务而处理必要的资料。";
    static final String VERSION = "2026-01-01-v1";

    private Accounts() {}

    static JSONObject legal() throws Exception {
        return new JSONObject().put("version", VERSION)
                .put("termsSHA256", Images.sha256(TERMS.getBytes(StandardCharsets.UTF_8)))
                .put("privacySHA256", Images.sha256(PRIVACY.getBytes(StandardCharsets.UTF_8)));
    }

    private static String phone(JSONObject body, String key) throws StubService.Fail {
        String phone = body.optString(key);
        if (!phone.matches("\\+1[2-9][0-9]{2}[2-9][0-9]{6}")) throw new StubService.Fail(400, "us_phone_required");
        return phone;
    }

    static JSONObject sendCode(JSONObject body) throws Exception {
        String phone = phone(body, "phone");
        if (!body.optBoolean("consent")) throw new StubService.Fail(400, "sms_consent_required");
        if (body.optString("purpose").equals("register") && StubService.accountByPhone(phone) != null)
            throw new StubService.Fail(409, "account_exists");
        String code = String.format(Locale.ROOT, "%06d", StubService.RANDOM.nextInt(1_000_000));
        StubService.SMS_CODES.put(phone, code);
        System.out.println("[stub sms] code for " + phone + ": " + code);
        return new JSONObject().put("sent", true);
    }

    /** Takes the code sent to this phone, once; sms_invalid_code when it differs. */
    private static void code(String phone, JSONObject body) throws StubService.Fail {
        String expected = StubService.SMS_CODES.get(phone);
        if (expected == null || !expected.equals(body.optString("code"))) throw new StubService.Fail(400, "sms_invalid_code");
        StubService.SMS_CODES.remove(phone);
    }

    private static String password(JSONObject body) throws StubService.Fail {
        String password = body.optString("password");
        if (password.length() < 12 || password.length() > 128) throw new StubService.Fail(400, "invalid_password");
        return password;
    }

    static JSONObject register(JSONObject body) throws Exception {
        String phone = phone(body, "phone");
        String password = password(body);
        JSONObject legal = body.optJSONObject("legal"), current = legal();
        if (legal == null || !legal.optBoolean("accepted")) throw new StubService.Fail(400, "legal_agreement_required");
        if (!legal.optString("termsVersion").equals(VERSION) || !legal.optString("privacyVersion").equals(VERSION)
                || !legal.optString("termsSHA256").equals(current.getString("termsSHA256"))
                || !legal.optString("privacySHA256").equals(current.getString("privacySHA256")))
            throw new StubService.Fail(400, "legal_version_outdated");
        if (StubService.accountByPhone(phone) != null) throw new StubService.Fail(409, "account_exists");
        String inviter = null, invitation = body.optString("invitationCode");
        if (!invitation.isEmpty()) {
            JSONObject invitations = StubService.db.getJSONObject("invitations");
            for (Iterator<String> ids = invitations.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (invitations.getJSONObject(id).optString("code").equals(invitation) && !StubService.account(id).optBoolean("deleted")) inviter = id;
            }
            if (inviter == null) throw new StubService.Fail(400, "invalid_invitation_code");
        }
        code(phone, body);
        String id = "acct-" + StubService.hex(8);
        StubService.addAccount(id, phone, password);
        if (inviter != null) {
            StubService.points(inviter, 20, "邀请好友注册奖励");
            JSONObject record = StubService.db.getJSONObject("invitations").getJSONObject(inviter);
            record.put("successfulInvites", record.optInt("successfulInvites") + 1).put("earnedPoints", record.optInt("earnedPoints") + 20);
        }
        return StubService.session(id);
    }

    static JSONObject login(JSONObject body) throws Exception {
        JSONObject account = StubService.accountByPhone(body.optString("email"));
        if (account == null || !account.getString("password").equals(body.optString("password")))
            throw new StubService.Fail(400, "invalid_login");
        return StubService.session(account.getString("id"));
    }

    static JSONObject resetPassword(JSONObject body) throws Exception {
        String phone = phone(body, "phone");
        String password = password(body);
        code(phone, body);
        JSONObject account = StubService.accountByPhone(phone);
        if (account == null) throw new StubService.Fail(400, "sms_invalid_code");
        account.put("password", password);
        StubService.revoke(account.getString("id"));
        return new JSONObject().put("ok", true);
    }
}
