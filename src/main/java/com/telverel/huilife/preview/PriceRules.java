/*
 * Chooses a price for one product at one branch from user price reports and converts price text to
 * cents. resolve keeps only approved reports with a photo and a valid price that match the branch,
 * date window, unit and product identity, then picks the newest; with none, the product comes back
 * marked estimated. baselineExpiry gives the moment the saved catalog's prices stop counting in
 * comparisons.
 */
package com.telverel.huilife.preview;

import java.math.BigDecimal;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/** An exact approved user report whose date has arrived is current; otherwise the product is marked as estimated. */
final class PriceRules {
    /**
     * Report dates are in seconds; adding EPOCH and multiplying by 1000 gives epoch millis. DAYS
     * is seconds per day.
     */
    static final double DAYS = 86_400.0, EPOCH = 978_307_200.0;

    /**
     * Accepts an optional leading $ and digits with up to two decimals, above 0 and at most
     * 1000000: "$12.5" gives 1250, while "0", "-1" and "1.234" give null.
     */
    static Long amount(String value) { String clean = value.trim(); if (clean.startsWith("$")) clean = clean.substring(1); if (!clean.matches("[0-9]+(?:\\.[0-9]{1,2})?")) return null; try { BigDecimal decimal = new BigDecimal(clean); return decimal.signum() > 0 && decimal.compareTo(new BigDecimal("1000000")) <= 0 ? decimal.movePointRight(2).longValueExact() : null; } catch (Exception error) { return null; } }

    static JSONObject resolve(JSONObject product, JSONArray reports, String branchID, int legacyStore, long selectedDate, long now) throws Exception {
        JSONObject best = null;
        for (int i=0;i<reports.length();i++) { JSONObject report = reports.optJSONObject(i); if (report == null || !report.optString("status").equals("approved") || report.optString("photo").isEmpty() || amount(report.optString("price")) == null) continue;
            // With a branch id it must match exactly; without one, the report must lack a branch
            // id and carry store equal to legacyStore, and a missing store reads as MIN_VALUE so
            // it never matches.
            boolean exactBranch = branchID != null ? report.optString("branchID").equals(branchID) : report.optString("branchID").isEmpty() && report.optInt("store", Integer.MIN_VALUE) == legacyStore;
            // Without specialEndsAt the report stays valid for 7 days after its date.
            if (!exactBranch) continue; long start=(long)((report.optDouble("date", 0) + EPOCH) * 1000), end=(long)(((report.has("specialEndsAt") && !report.isNull("specialEndsAt") ? report.optDouble("specialEndsAt") : report.optDouble("date") + 7*DAYS) + EPOCH) * 1000);
            // The report must already have started by both now and the selected date, still run on
            // the selected date, and use the same normalized unit.
            if (start > now || start > selectedDate || end <= selectedDate || !CatalogDb.unit(report.optString("unit")).equals(CatalogDb.unit(product.optString("unit")))) continue;
            // Without a productID the upcs must be non-empty and equal; with one, ids must match
            // and upcs may differ only when either is empty.
            String reportProduct=report.optString("productID", ""), upc=report.optString("upc", ""); if (reportProduct.isEmpty() ? upc.isEmpty() || !upc.equals(product.optString("upc","")) : !(reportProduct.equals(product.optString("id")) && (upc.isEmpty() || product.optString("upc","").isEmpty() || upc.equals(product.optString("upc"))))) continue;
            // Newest date wins, then the later review, then the smaller id, so the choice does not
            // depend on list order.
            if(best==null||report.optDouble("date")>best.optDouble("date")||report.optDouble("date")==best.optDouble("date")&&(report.optDouble("reviewedAt")>best.optDouble("reviewedAt")||report.optDouble("reviewedAt")==best.optDouble("reviewedAt")&&report.optString("id").compareTo(best.optString("id"))<0)) best=report;
        }
        JSONObject result=new JSONObject(product.toString()).put("estimated", best==null);
        // The price is rewritten with two decimals, e.g. "3.5" becomes "$3.50", and readAt is the
        // report date as an ISO instant.
        if(best!=null){result.put("price","$"+new BigDecimal(best.optString("price").replace("$","")).setScale(2).toPlainString()).put("readAt", Instant.ofEpochMilli((long)((best.getDouble("date")+EPOCH)*1000)).toString()).put("isStoreSpecial",best.optBoolean("isStoreSpecial")).put("photo",best.optString("photo"));}
        return result;
    }

    /**
     * nextUpdateAt wins when set; otherwise refreshedAt plus intervalDays days, and a missing
     * refreshedAt or intervalDays throws.
     */
    static long baselineExpiry(JSONObject metadata) throws Exception { if(metadata.has("nextUpdateAt")&&!metadata.isNull("nextUpdateAt")) return Instant.parse(metadata.getString("nextUpdateAt")).toEpochMilli(); return Instant.parse(metadata.getString("refreshedAt")).toEpochMilli()+metadata.getLong("intervalDays")*86_400_000L; }
}
