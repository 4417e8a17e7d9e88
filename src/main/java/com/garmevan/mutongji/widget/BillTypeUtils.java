package com.garmevan.mutongji.widget;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

import java.util.Collections;

import com.google.gson.reflect.TypeToken;

public final class BillTypeUtils {
    public static final BillTypeUtils INSTANCE = new BillTypeUtils();

    private BillTypeUtils() {
    }

    /**
     * Reads the bill types stored as JSON, preferring the default list and falling back
     * to the regular one. Returns an empty list when nothing is stored or parsing fails.
     */
    public final List<BillType> fromSP(SharedPreferences sp) {
        String typesJson = sp.getString("default_bill_types", null);
        // An empty default list counts as missing and falls back to "bill_types".
        if (typesJson == null || typesJson.length() == 0) {
            typesJson = sp.getString("bill_types", null);
        }

        if (typesJson == null || typesJson.length() == 0)
            return Collections.emptyList();

        try {
            Type listType = TypeToken.getParameterized(List.class, BillType.class).getType();
            var gson = new Gson();
            List<BillType> types = gson.fromJson(typesJson, listType);
            // fromJson can return null, e.g. for a JSON "null" literal. Callers always get a list.
            return types != null ? types : Collections.emptyList();
        } catch (Exception e) {
            Log.e("BillTypeUtils", "Failed to parse bill types", e);
            return Collections.emptyList();
        }
    }
}
