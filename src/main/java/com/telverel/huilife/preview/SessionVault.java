/*
 * Keeps one login session as a JSON object, encrypted with AES-GCM under an Android Keystore key
 * and stored as a single "encrypted" preference string. Every operation locks on the class, so all
 * instances are serialized and nested calls such as save inside pending re-enter the same monitor.
 * A session change bumps a process-wide epoch and posts each registered observer to the main
 * thread. The token-taking methods act only when the caller's token equals the stored one, so a
 * holder of an old token cannot alter or clear a newer session.
 */
package com.telverel.huilife.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionVault implements CloudCart.Storage, CloudState.Storage {
    /**
     * Copy-on-write lets changed() iterate while other threads register or unregister observers.
     */
    private static final java.util.concurrent.CopyOnWriteArraySet<Runnable> OBSERVERS =
            new java.util.concurrent.CopyOnWriteArraySet<>();
    /**
     * Static, so it counts changes across all instances; a caller that compares epoch values can
     * tell whether the session changed since it last looked.
     */
    private static final java.util.concurrent.atomic.AtomicLong EPOCH =
            new java.util.concurrent.atomic.AtomicLong();

    static void observe(Runnable observer) { OBSERVERS.add(observer); }

    static void unobserve(Runnable observer) { OBSERVERS.remove(observer); }

    /**
     * The epoch is incremented before posting, so an observer running later on the main thread
     * already sees the new value; observers never run inline on the calling thread.
     */
    private static void changed() {
        EPOCH.incrementAndGet();
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        for (Runnable observer : OBSERVERS) handler.post(observer);
    }

    static long currentEpoch() { return EPOCH.get(); }

    @Override public long epoch() { return EPOCH.get(); }

    private final SharedPreferences prefs;
    private final String alias;

    SessionVault(Context context) {
        this(context, "huilife.session.v1");
    }

    /**
     * The key alias joins the package name and the preference name, so each preference file gets
     * its own key.
     */
    SessionVault(Context context, String preferenceName) {
        prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        alias = context.getPackageName() + "." + preferenceName;
    }

    /**
     * Returns the existing key, or creates an AES key for GCM without padding; randomized
     * encryption is required, so the keystore picks the IV and writeEncrypted must store it.
     */
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if (ks.containsAlias(alias)) return (SecretKey) ks.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT
                | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    /**
     * Validation runs before anything is written, so an invalid session throws and the stored one
     * is kept.
     */
    void save(JSONObject tokenSession) throws Exception {
        synchronized (SessionVault.class) {
            ApiClient.validateLogin(tokenSession);
            JSONObject old = read();
            // True when nothing is stored or the token differs; rewriting the same token, as
            // pending does, writes without notifying observers.
            boolean changed = !(old != null && old.getString("token").equals(
                    tokenSession.getString("token")));
            writeEncrypted(tokenSession);
            if (changed) changed();
        }
    }

    /**
     * Returns null when nothing is stored; otherwise the decrypted session must pass validation or
     * this throws.
     */
    @Override public JSONObject read() throws Exception {
        synchronized (SessionVault.class) {
            JSONObject session = readEncrypted();
            if (session != null) ApiClient.validateLogin(session);
            return session;
        }
    }

    void writeEncrypted(JSONObject tokenSession) throws Exception {
        synchronized (SessionVault.class) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] ciphertext = cipher.doFinal(tokenSession.toString().getBytes(StandardCharsets.UTF_8));
            // Stored as base64 IV, a colon, then base64 ciphertext with tag; NO_WRAP keeps out
            // newlines, and the colon is not a base64 character.
            String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
            // commit writes synchronously and reports failure, which becomes an IOException.
            if (!prefs.edit().putString("encrypted", encoded).commit())
                throw new IOException("Unable to save encrypted data");
        }
    }

    JSONObject readEncrypted() throws Exception {
        synchronized (SessionVault.class) {
            String value = prefs.getString("encrypted", null);
            if (value == null) return null;
            // The -1 limit keeps empty trailing parts, so a value such as "abc:" still splits into
            // two parts.
            String[] parts = value.split(":", -1);
            if (parts.length != 2) throw new IOException("Invalid encrypted data");
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
            // Does not call key(), so a missing key throws here instead of creating a new key that
            // could never decrypt the stored value.
            if (!ks.containsAlias(alias)) throw new IOException("Encryption key missing");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, ks.getKey(alias, null),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            // With a 128-bit tag, altered data or a wrong key makes doFinal throw rather than
            // return garbage.
            return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8));
        }
    }

    void clearEncrypted() throws Exception {
        synchronized (SessionVault.class) {
            // Clears the whole preference file, and deletes the key only after that commit
            // succeeded.
            if (!prefs.edit().clear().commit()) throw new IOException("Unable to remove encrypted data");
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
            if (ks.containsAlias(alias)) ks.deleteEntry(alias);
        }
    }

    void clear() throws Exception {
        synchronized (SessionVault.class) {
            // Notifies even when nothing was stored.
            clearEncrypted(); changed();
        }
    }

    void startSession(JSONObject tokenSession) throws Exception {
        synchronized (SessionVault.class) {
            // Refuses to replace an active session; the caller must clear it first.
            if (read() != null) throw new IOException("Another session is already active");
            save(tokenSession);
        }
    }

    @Override public void pending(String token, JSONObject cart) throws Exception {
        synchronized (SessionVault.class) {
            JSONObject session = read();
            // A missing session or another token is reported as 401 login_required.
            if (session == null || !session.getString("token").equals(token))
                throw new ApiClient.Failure(401, "login_required");
            // A null cart removes the field instead of storing a null.
            if (cart == null) session.remove("pendingCart"); else session.put("pendingCart", cart);
            save(session);
        }
    }

    @Override public void writePending(String token, JSONObject command) throws Exception {
        synchronized (SessionVault.class) {
            JSONObject session = read();
            if (session == null || !session.getString("token").equals(token))
                throw new ApiClient.Failure(401, "login_required");
            // A null command removes the field instead of storing a null.
            if (command == null) session.remove("pendingCommand");
            else session.put("pendingCommand", command);
            save(session);
        }
    }

    @Override public void clearIf(String token) throws Exception {
        synchronized (SessionVault.class) {
            JSONObject current = read();
            // Does nothing when no session is stored or the token differs.
            if (current != null && current.getString("token").equals(token)) clear();
        }
    }
}
