/*
 * Keeps a product price catalog in a local SQLite file and serves searches and lookups by id or
 * sku from it. The file is built either from a gzip seed bundled in the app assets or from a paged
 * remote download. Both paths build a temporary file, check it against the metadata rules in
 * validate and a product count, then move it over the live file atomically. Readers and file swaps
 * share LOCK, while refresh holds REFRESH for its whole download and takes LOCK only to swap the
 * finished file in. The read methods open the file read-only on each call, so ensure or refresh
 * must have produced it first.
 */
package com.telverel.huilife.preview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogDb {

  /**
   * Held by every read of the database file and by each file swap, so a query never opens the file
   * while it is being replaced.
   */
  private static final Object LOCK = new Object();

  /** Keeps refreshes one at a time; only their final file swap takes LOCK. */
  private static final Object REFRESH = new Object();

  private final Context context;
  /**
   * Lives in the no-backup files directory, and the temporary seed and update files are created
   * beside it so the final move stays within one directory.
   */
  private final File file;

  CatalogDb(Context context) {
    this(context, "price-catalog.sqlite");
  }

  CatalogDb(Context context, String name) {
    this.context = context.getApplicationContext();
    file = new File(this.context.getNoBackupFilesDir(), name);
  }

  // 用内置资料种子让首次离线搜索可用。
  void ensure() throws Exception {
    synchronized (LOCK) {
      // Only a missing file is seeded; an existing catalog, even an older one, is kept and only
      // checked by reading its metadata.
      if (!file.exists()) {
        File tmp = new File(file.getPath() + ".seed");
        try {
          try (InputStream input =
                  new GZIPInputStream(context.getAssets().open("price-catalog.seed"));
              OutputStream output = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[65536];
            long written = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
              written += read;
              // Caps the decompressed size at 350,000,000 bytes, so an oversized or corrupt asset
              // stops with an error instead of filling storage.
              if (written > 350_000_000L) throw new IOException("Seed too large");
              output.write(buffer, 0, read);
            }
          }
          try (SQLiteDatabase db =
              SQLiteDatabase.openDatabase(
                  tmp.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            JSONObject meta = readMeta(db);
            // The seed's own total is checked against the same rules as a download, and then the
            // real row count must equal it, so a total of 1200 with 1199 rows fails as incomplete.
            validate(meta, meta.getInt("total"));
            try (Cursor count = db.rawQuery("SELECT count(*) FROM products", null)) {
              if (!count.moveToFirst() || count.getInt(0) != meta.getInt("total")) {
                throw new IOException("Incomplete seed");
              }
            }
          }
          Files.move(
              tmp.toPath(),
              file.toPath(),
              StandardCopyOption.ATOMIC_MOVE,
              StandardCopyOption.REPLACE_EXISTING);
        } finally {
          // A seed that fails its checks leaves no decompressed copy behind; after the move the
          // temporary file no longer exists.
          if (tmp.exists()) tmp.delete();
        }
        return;
      }
      // Reading metadata throws if the existing file has no metadata row, so ensure also fails on
      // a damaged catalog.
      metadata();
    }
  }

  JSONObject metadata() throws Exception {
    synchronized (LOCK) {
      try (SQLiteDatabase db =
          SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
        return readMeta(db);
      }
    }
  }

  /**
   * Only the first metadata row is read, and its value is parsed as one JSON object.
   */
  private static JSONObject readMeta(SQLiteDatabase db) throws Exception {
    try (Cursor cursor = db.rawQuery("SELECT value FROM metadata LIMIT 1", null)) {
      if (!cursor.moveToFirst()) throw new IOException("Missing metadata");
      return new JSONObject(cursor.getString(0));
    }
  }

  // 本地 SQLite LIKE 搜索使用的统一规则：NFKC、小写、去掉所有空白。
  static String normalize(String value) {
    // Turns "Apple  Juice 1L" into "applejuice1l", and full-width letters fold to ASCII before
    // lowercasing, so stored search text and queries compare the same way.
    return Normalizer.normalize(value, Normalizer.Form.NFKC)
        .toLowerCase(Locale.ROOT)
        .replaceAll("\\s+", "");
  }

  /**
   * Maps known spellings of each, kilogram and pound to one label so sku hashes agree: "LBS" and
   * "每磅" both give "磅". An unknown unit comes back only normalized, so "Box" gives "box".
   */
  static String unit(String value) {
    String normalized = normalize(value);
    switch (normalized) {
      case "ea":
      case "件":
      case "each":
        return "件";
      case "kg":
      case "公斤":
      case "千克":
        return "公斤";
      case "lb":
      case "磅":
      case "lbs":
      case "每磅":
        return "磅";
      default:
        return normalized;
    }
  }

  JSONArray search(String query) throws Exception {
    synchronized (LOCK) {
      // The backslash is escaped first so the escapes added for % and _ are not doubled; "50%_off"
      // becomes 50\%\_off and matches as literal text inside the %...% pattern.
      String key =
          normalize(query).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
      JSONArray result = new JSONArray();
      // Matches against the normalized search column, so "apple juice" finds a product named
      // "Apple Juice". At most 100 payloads come back, sorted by name, and an empty query matches
      // every row.
      try (SQLiteDatabase db =
              SQLiteDatabase.openDatabase(
                  file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
          Cursor cursor =
              db.rawQuery(
                  "SELECT payload FROM products "
                      + "WHERE search LIKE ? ESCAPE '\\' ORDER BY name LIMIT 100",
                  new String[] {"%" + key + "%"})) {
        while (cursor.moveToNext()) result.put(new JSONObject(cursor.getString(0)));
      }
      return result;
    }
  }

  JSONObject find(String id) throws Exception {
    synchronized (LOCK) {
      try (SQLiteDatabase db =
              SQLiteDatabase.openDatabase(
                  file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
          Cursor cursor =
              db.rawQuery("SELECT payload FROM products WHERE id=?", new String[] {id})) {
        // Returns null when no row has this id rather than throwing.
        return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
      }
    }
  }

  JSONObject findSku(String sku) throws Exception {
    synchronized (LOCK) {
      try (SQLiteDatabase db =
              SQLiteDatabase.openDatabase(
                  file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
          Cursor cursor =
              db.rawQuery("SELECT payload FROM products WHERE sku=?", new String[] {sku})) {
        // The sku index is not unique, so when several rows share a sku only the first row the
        // cursor returns is used; no match gives null.
        return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
      }
    }
  }

  /**
   * Hashes id, upc, canonical unit and normalized spec joined by |, and a missing upc or spec
   * becomes an empty field. An id of moleq-8888-1 with unit each and nothing else hashes
   * "moleq-8888-1||件|". The result is sku: followed by 64 lowercase hex digits.
   */
  static String sku(JSONObject product) throws Exception {
    String raw =
        product.getString("id")
            + "|"
            + product.optString("upc", "")
            + "|"
            + unit(product.optString("unit"))
            + "|"
            + normalize(product.optString("spec", ""));
    byte[] hash =
        MessageDigest.getInstance("SHA-256")
            .digest(raw.getBytes(StandardCharsets.UTF_8));
    StringBuilder encoded = new StringBuilder("sku:");
    // Masking with 0xff turns each signed byte into 0 to 255, so every byte prints as exactly two
    // hex digits.
    for (byte value : hash) encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return encoded.toString();
  }

  /**
   * Rejects metadata unless the schema version is 1, source and store match the expected values,
   * the data is marked complete, and total is 1 to 500,000. sourceCount must lie between total and
   * 500,000, intervalDays must be 7 or 14, and refreshedAt may be at most 300,000 ms ahead of the
   * device clock. Missing keys or an unparsable timestamp throw from the getters.
   */
  private static void validate(JSONObject meta, int total) throws Exception {
    if (meta.getInt("schemaVersion") != 1
        || !meta.getString("source").equals("hk-wanchang-retail")
        || !meta.getString("sourceStoreID").equals("preview-moleq-8888")
        || !meta.getBoolean("complete")
        || total <= 0
        || total > 500_000
        || meta.getInt("sourceCount") < total
        || meta.getInt("sourceCount") > 500_000
        || (meta.getInt("intervalDays") != 7 && meta.getInt("intervalDays") != 14)
        || Instant.parse(meta.getString("refreshedAt")).toEpochMilli()
            > System.currentTimeMillis() + 300_000L) {
      throw new IOException("Invalid catalog metadata");
    }
  }

  // 客户端全部校验通过后才替换旧库，失败时旧库保持可用。
  void refresh(Pages pages) throws Exception {
    synchronized (REFRESH) {
      // The first page is fetched without a revision, and the revision it reports is then pinned
      // for every later page.
      JSONObject first = pages.fetch(0, null);
      int expectedTotal = first.getInt("total");
      validate(first, expectedTotal);
      if (first.getInt("page") != 0) throw new IOException("Invalid first page");
      String revision = first.getString("revision");
      if (!revision.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("Invalid revision");
      // If the live catalog already has this revision, nothing more is downloaded.
      if (file.exists() && metadata().optString("revision").equals(revision)) return;
      // A random suffix keeps each attempt's temporary file apart from leftovers of an earlier
      // one.
      File tmp = new File(file.getPath() + ".update-" + UUID.randomUUID());
      try {
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null)) {
          db.execSQL(
              "CREATE TABLE products(id TEXT PRIMARY KEY,name TEXT NOT NULL,"
                  + "search TEXT NOT NULL,department TEXT NOT NULL,payload TEXT NOT NULL,"
                  + "sku TEXT NOT NULL)");
          db.execSQL("CREATE TABLE metadata(value TEXT NOT NULL)");
          db.execSQL("CREATE INDEX products_sku ON products(sku)");
          // All product and metadata inserts share one transaction, so on an exception
          // endTransaction rolls them back and the temporary file is then deleted.
          db.beginTransaction();
          try {
            int count = 0;
            int page = 0;
            JSONObject current = first;
            try (SQLiteStatement insert =
                db.compileStatement("INSERT INTO products VALUES(?,?,?,?,?,?)")) {
              for (;;) {
                validate(current, expectedTotal);
                // Every page must carry the next expected number and repeat the first page's
                // revision, totals, interval and timestamps, so pages from two server versions
                // cannot be mixed. A page number above 1,000 also ends the download with an error.
                if (current.getInt("page") != page
                    || !current.getString("revision").equals(revision)
                    || current.getInt("total") != expectedTotal
                    || current.getInt("sourceCount") != first.getInt("sourceCount")
                    || current.getInt("intervalDays") != first.getInt("intervalDays")
                    || !current.getString("refreshedAt").equals(first.getString("refreshedAt"))
                    || !current.optString("nextUpdateAt").equals(first.optString("nextUpdateAt"))
                    || page > 1_000) {
                  throw new IOException("Mixed catalog versions");
                }
                JSONArray products = current.getJSONArray("products");
                // With at most 500 products per page and pages 0 to 1,000, one refresh reads no
                // more than 500,500 products.
                if (products.length() > 500) throw new IOException("Page too large");
                for (int i = 0; i < products.length(); i++) {
                  JSONObject item = products.getJSONObject(i);
                  String id = item.getString("id");
                  String name = item.getString("name");
                  Long cents = CloudCart.cents(item.getString("price"));
                  // Each product needs the store's id prefix, a non-empty name, a price that
                  // CloudCart.cents turns into a positive non-null value, and a readAt equal to
                  // the catalog's refreshedAt.
                  if (!id.startsWith("moleq-8888-")
                      || name.isEmpty()
                      || cents == null
                      || cents <= 0
                      || !item.getString("readAt").equals(first.getString("refreshedAt"))) {
                    throw new IOException("Invalid product identity");
                  }
                  insert.clearBindings();
                  insert.bindString(1, id);
                  insert.bindString(2, name);
                  // Name, searchText and upc are joined before normalizing, so the whitespace
                  // between them disappears and a query can match across their boundary.
                  insert.bindString(3,
                      normalize(name + " " + item.optString("searchText") + " " + item.optString("upc", "")));
                  insert.bindString(4, item.optString("department", ""));
                  // The whole product JSON is stored as payload, and it is what search, find and
                  // findSku return.
                  insert.bindString(5, item.toString());
                  insert.bindString(6, sku(item));
                  insert.executeInsert();
                  count += 1;
                }
                // Stops as soon as the pages deliver more products than total promises, rather
                // than after the last page.
                if (count > expectedTotal) throw new IOException("Unexpected product count");
                // A missing or null nextPage ends the download, and any other value must be
                // exactly page + 1.
                if (current.isNull("nextPage") || !current.has("nextPage")) break;
                int next = current.getInt("nextPage");
                if (next != page + 1) throw new IOException("Missing catalog page");
                current = pages.fetch(next, revision);
                page = next;
              }
            }
            // Fewer products than total, such as 999 of 1000, fails here and the old catalog stays
            // in place.
            if (count != expectedTotal) throw new IOException("Incomplete catalog");
            // The stored metadata is a copy of the first page without its product list and paging
            // fields, so it keeps revision, total and timestamps for later metadata calls.
            JSONObject meta = new JSONObject(first.toString());
            meta.remove("products");
            meta.remove("nextPage");
            meta.remove("page");
            try (SQLiteStatement insert =
                db.compileStatement("INSERT INTO metadata VALUES(?)")) {
              insert.bindString(1, meta.toString());
              insert.executeInsert();
            }
            db.setTransactionSuccessful();
          } finally {
            db.endTransaction();
          }
        }
        // Searches wait only for this swap, not for the download before it.
        synchronized (LOCK) {
          Files.move(
              tmp.toPath(),
              file.toPath(),
              StandardCopyOption.ATOMIC_MOVE,
              StandardCopyOption.REPLACE_EXISTING);
        }
      } finally {
        // Deleting the leftover file and its rollback journal covers every failure path; after a
        // successful move the temporary file no longer exists.
        if (tmp.exists()) tmp.delete();
        File journal = new File(tmp.getPath() + "-journal");
        if (journal.exists()) journal.delete();
      }
    }
  }

  /**
   * Supplies one catalog page as JSON; remotePage has this shape, and any implementation can be
   * passed to refresh.
   */
  interface Pages {
    JSONObject fetch(int page, String revision) throws Exception;
  }

  static JSONObject remotePage(int page, String revision) throws Exception {
    // Omits the revision parameter for the first request and URL-encodes it otherwise.
    String target =
        "https://orders.example/api/huilife/wanchang/catalog?page="
            + page
            + (revision == null ? "" : "&revision=" + URLEncoder.encode(revision, "UTF-8"));
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(target).openConnection();
    // Redirects are not followed, so any answer other than 200, a redirect included, fails the
    // page.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(35_000);
    connection.setUseCaches(false);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Saved catalog unavailable");
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
          // Keeps the body under 2,000,000 bytes, and a read that would reach that size fails the
          // page.
          if (output.size() + read >= 2_000_000) throw new IOException("Page too large");
          output.write(buffer, 0, read);
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }
}
