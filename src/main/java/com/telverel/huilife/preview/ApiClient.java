/*
 * JSON client for a fixed allow-list of service operations, sent through a pluggable Transport
 * whose default speaks HTTPS to ORIGIN. call checks the operation, sends it, and turns any non-200
 * reply into a Failure whose message comes from message(code). Replies to snapshot and command
 * also go to the optional onSnapshot listener. Static helpers check login input and replies,
 * normalize US phone numbers and build the legal acceptance body, raising Failure with status 0
 * before any request is made.
 */
package com.telverel.huilife.preview;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ApiClient {
  /**
   * Returns the HTTP status with the parsed JSON body; call decides what a status means.
   */
  @FunctionalInterface interface Transport {
    Reply send(String operation, JSONObject body, String token, String idempotencyKey) throws Exception;
  }

  static final class Reply {
    final int status; final JSONObject json;
    Reply(int status, JSONObject json) { this.status = status; this.json = json; }
  }

  /**
   * Status 0 marks a failure raised locally; the message is the user text that message maps from
   * code.
   */
  static final class Failure extends Exception {
    final int status; final String code;
    Failure(int status, String code) { super(message(code)); this.status = status; this.code = code; }
  }

  static final String ORIGIN = "https://api.preview-service.example";
  /**
   * Set from outside; receives the full reply of every successful snapshot or command call.
   */
  Consumer<JSONObject> onSnapshot;
  private final Transport transport;

  ApiClient() { this(new HttpsTransport()); }

  ApiClient(Transport transport) { this.transport = transport; }

  JSONObject call(String operation, JSONObject body, String token) throws Exception {
    return call(operation, body, token, null);
  }

  JSONObject call(String operation, JSONObject body, String token, String idempotencyKey)
      throws Exception {
    List<String> allowed = Arrays.asList("/v1/ads/configuration", "/v1/capabilities", "/v1/legal",
      "/v1/posters", "/v2/snapshot", "/v2/auth/login", "/v2/auth/register", "/v2/auth/logout",
      "/v2/auth/sms-send", "/v2/auth/reset-password", "/v2/command", "/v2/notifications/inbox",
      "/v2/notifications/resolve", "/v2/notifications/read");
    // Operations outside this list are rejected before the transport is used.
    if (!allowed.contains(operation)) throw new IllegalArgumentException("Unsupported operation");
    Reply reply = transport.send(operation, body, token, idempotencyKey);
    // The error field, or request_failed when absent, becomes the Failure code.
    if (reply.status != 200) throw new Failure(reply.status, reply.json.optString("error", "request_failed"));
    if (onSnapshot != null && (operation.equals("/v2/snapshot") || operation.equals("/v2/command"))) {
      onSnapshot.accept(reply.json);
    }
    return reply.json;
  }

  JSONObject login(String phone, String password) throws Exception {
    // Local checks use the same invalid_login code the server would return, so the user sees one
    // message either way.
    if (password.isEmpty() || password.length() > 128) throw new Failure(0, "invalid_login");
    JSONObject login = call("/v2/auth/login", new JSONObject()
      .put("email", phone(phone)).put("password", password), null);
    validateLogin(login);
    return login;
  }

  static void validateLogin(JSONObject login) throws Exception {
    String token = login.getString("token");
    JSONObject account = login.getJSONObject("account");
    // Tokens must be 32 to 1024 characters of letters, digits, underscore or hyphen; a missing key
    // throws a JSON exception rather than a Failure.
    if (token.length() < 32 || token.length() > 1024 || !token.matches("[A-Za-z0-9_-]+")
        || account.getString("id").isEmpty() || account.getString("email").isEmpty()) {
      throw new Failure(0, "invalid_response");
    }
  }

  static String phone(String input) throws Failure {
    // Only digits, plus, parentheses, spaces, dots and hyphens may appear before digits are
    // extracted.
    if (!input.matches("[+0-9() .-]+")) throw new Failure(0, "us_phone_required");
    String value = input.replaceAll("[^0-9]", "");
    if (value.length() == 11 && value.startsWith("1")) value = value.substring(1);
    // Area code and exchange must start with 2–9; for example "1 (415) 555-0123" becomes
    // 14155550123, drops the leading 1, and returns "+14155550123".
    if (!value.matches("[2-9][0-9]{2}[2-9][0-9]{6}")) throw new Failure(0, "us_phone_required");
    return "+1" + value;
  }

  static JSONObject acceptance(JSONObject current, boolean accepted) throws Exception {
    if (!accepted) throw new Failure(0, "legal_agreement_required");
    String version = current.getString("version");
    String terms = current.getString("termsSHA256");
    String privacy = current.getString("privacySHA256");
    // Requires a version of the form four digits, two digits, two digits, then -v and a number,
    // and both hashes as 64 lowercase hex characters; the one version is sent for both terms and
    // privacy.
    if (!version.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}-v[0-9]+")
        || !terms.matches("[a-f0-9]{64}") || !privacy.matches("[a-f0-9]{64}")) {
      throw new Failure(0, "invalid_response");
    }
    return new JSONObject().put("accepted", true).put("termsVersion", version)
      .put("privacyVersion", version).put("termsSHA256", terms)
      .put("privacySHA256", privacy).put("language", "zh");
  }

  private static final class HttpsTransport implements Transport {
    @Override
    public Reply send(String operation, JSONObject body, String token, String idempotencyKey)
        throws Exception {
      HttpsURLConnection connection = (HttpsURLConnection)
        new URL(ORIGIN + operation).openConnection();
      // A redirect status is returned as is instead of being followed, so call treats it as a
      // failure.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(35000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setUseCaches(false);
      if (idempotencyKey != null) {
        connection.setRequestProperty("Idempotency-Key", idempotencyKey);
      }
      if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
      try {
        // A body makes the request a POST; without one it stays a GET.
        if (body != null) {
          byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
          // Auth bodies are capped at 4096 bytes and others at 1,000,000, checked before any data
          // is written.
          int max = operation.startsWith("/v2/auth/") ? 4096 : 1000000;
          if (bytes.length > max) throw new IOException("Request too large");
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/json");
          // Sends a Content-Length header and streams the bytes without buffering the whole body
          // again.
          connection.setFixedLengthStreamingMode(bytes.length);
          try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        }
        int status = connection.getResponseCode();
        // Error replies are still read, so their error code reaches Failure.
        InputStream stream = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) throw new Failure(status, "request_failed");
        // Snapshot and command replies may be up to 40,000,000 bytes, others 8,000,000; the limit
        // is handed to JsonStreams.object.
        int max = operation.equals("/v2/snapshot") || operation.equals("/v2/command")
          ? 40000000 : 8000000;
        return new Reply(status, JsonStreams.object(stream, max));
      } finally {
        // Runs on every path, including size and status failures.
        connection.disconnect();
      }
    }
  }

  /**
   * Several codes share one text, and any unknown code, including request_failed and
   * invalid_response, falls to the default text.
   */
  static String message(String code) {
    switch (code) {
      case "us_phone_required": return "请输入有效的美国手机号码。";
      case "sms_consent_required": return "请先同意接收本次验证短信。";
      case "sms_invalid_code", "sms_attempts_exceeded": return "验证码无效或已过期，请重新获取。";
      case "sms_rate_limited", "try_later": return "操作过于频繁，请稍后再试。";
      case "sms_unavailable": return "短信服务暂不可用，请稍后重试。";
      case "account_exists": return "此手机号已注册，请登录或找回密码。";
      case "invalid_password": return "新密码需为12至128个字符。";
      case "invalid_login": return "手机号或密码不正确，请检查后重试。";
      case "login_required": return "登录状态已过期，请重新登录。";
      case "insufficient_points": return "云端积分余额不足。";
      case "legal_agreement_required": return "请阅读并勾选同意服务协议与隐私政策。";
      case "legal_version_outdated": return "协议已更新，请重新打开注册页面阅读并同意。";
      case "verified_account_required": return "请先使用已验证手机号的个人账号登录。";
      case "pending_state": return "上次操作尚未确认，请先重试待确认操作。";
      case "pending_cart": return "上次同步尚未确认，请先重试待确认请求。";
      case "sale_price_changed": return "商品价格已变化，请刷新并重新核对金额。";
      case "insufficient_stock": return "库存不足或商品已停用，请刷新商品。";
      case "invalid_cart": return "商品或数量已变化，请刷新目录；数量最多99件。";
      case "already_applied": return "已有待审核或已通过的申请，请刷新查看进度。";
      case "revision_conflict": return "资料已被更新，请刷新后重新检查再保存。";
      case "invalid_invitation_code":
          return "邀请码无效或邀请人账号已注销，请检查邀请码或清空后注册。";
      default: return "暂时无法完成，请检查网络后重试。";
    }
  }
}
