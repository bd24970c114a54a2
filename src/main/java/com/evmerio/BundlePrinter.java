/*
 * Logs the contents of an Android Bundle to the debug log in an indented, readable form.
 * printBundleExtras first turns each entry into an org.json tree: typed arrays become strings,
 * nested Bundles become JSONObjects, Iterables become JSONArrays, and other values become their
 * toString. It then hands that tree to printJsonObject, which walks it together with
 * printJsonArray and writes one log line per key or element. All output uses a single fixed tag,
 * so one dump can be filtered out of the log as a block.
 */
package com.evmerio;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundlePrinter {
    private static final String TAG = "BundlePrinter";
    
    /**
     * 打印字符串日志
     */
    public static void printString(String content) {
        // Null content is skipped, so callers may pass unchecked values.
        if (content != null) {
            Log.d(TAG, content);
        }
    }
    
    /**
     * 打印Bundle内容，格式化为JSON-like结构
     */
    public static void printBundleExtras(Bundle bundle) {
        // An empty Bundle takes the same early exit as a null one, so no start and end markers are
        // logged for it.
        if (bundle == null || bundle.isEmpty()) {
            Log.d(TAG, "Bundle is null or empty");
            return;
        }
        
        Log.d(TAG, "----- BUNDLE CONTENTS START -----");
        Log.d(TAG, "Bundle size: " + bundle.size());
        
        // 创建JSON对象并添加Bundle内容
        JSONObject jsonObject = new JSONObject();
        
        // 遍历并添加所有bundle键值对
        for (String key : bundle.keySet()) {
            // The try sits inside the loop, so a JSONException on one key is logged and the
            // remaining keys are still converted.
            try {
                Object value = bundle.get(key);
                
                // 处理不同类型的值
                if (value != null && value.getClass().isArray()) {
                    // 处理数组类型
                    if (value instanceof boolean[]) {
                        jsonObject.put(key, Arrays.toString((boolean[]) value));
                    } else if (value instanceof byte[]) {
                        jsonObject.put(key, Arrays.toString((byte[]) value));
                    } else if (value instanceof char[]) {
                        jsonObject.put(key, Arrays.toString((char[]) value));
                    } else if (value instanceof short[]) {
                        jsonObject.put(key, Arrays.toString((short[]) value));
                    } else if (value instanceof int[]) {
                        jsonObject.put(key, Arrays.toString((int[]) value));
                    } else if (value instanceof long[]) {
                        jsonObject.put(key, Arrays.toString((long[]) value));
                    } else if (value instanceof float[]) {
                        jsonObject.put(key, Arrays.toString((float[]) value));
                    } else if (value instanceof double[]) {
                        jsonObject.put(key, Arrays.toString((double[]) value));
                    } else if (value instanceof String[]) {
                        jsonObject.put(key, Arrays.toString((String[]) value));
                    } else if (value instanceof Parcelable[]) {
                        // Elements here are rendered through their own toString inside
                        // Arrays.toString and are not recursed into; only a type prefix is added.
                        jsonObject.put(key, "Parcelable[]: " + Arrays.toString((Parcelable[]) value));
                    } else if (value instanceof Bundle[]) {
                        jsonObject.put(key, "Bundle[]: " + Arrays.toString((Bundle[]) value));
                    } else {
                        // Any other array type, such as a CharSequence[] or an array of arrays, is
                        // recorded only by its component type, not by its elements.
                        jsonObject.put(key, "Array of " + value.getClass().getComponentType());
                    }
                } else if (value instanceof Bundle) {
                    // 处理嵌套Bundle
                    JSONObject nestedJson = parseNestedBundle((Bundle) value);
                    // Storing the nested Bundle as a JSONObject is what makes the printer indent
                    // its keys one level under this key.
                    jsonObject.put(key, nestedJson);
                } else if (value instanceof Iterable) {
                    // 处理集合类型
                    JSONArray jsonArray = parseCollection((Iterable<?>) value);
                    // Iterable extras such as ArrayLists become JSONArrays, which are printed
                    // between "key: [" and "]" lines.
                    jsonObject.put(key, jsonArray);
                } else {
                    // 处理基本类型和字符串
                    jsonObject.put(key, value != null ? value.toString() : "null");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error adding value for key: " + key, e);
            }
        }
        
        // 格式化打印JSON
        try {
            // Printing starts at indent 0, so top-level keys get no prefix.
            printJsonObject(jsonObject, 0);
        } catch (JSONException e) {
            Log.e(TAG, "Error printing bundle", e);
        }
        
        Log.d(TAG, "----- BUNDLE CONTENTS END -----");
    }
    
    /**
     * 解析嵌套的Bundle为JSONObject
     */
    private static JSONObject parseNestedBundle(Bundle bundle) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        
        // Only Bundle values are recursed into; every other value, including arrays and lists, is
        // stored through its toString. A JSONException propagates, and printBundleExtras then
        // drops the whole top-level key.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            
            if (value instanceof Bundle) {
                JSONObject nestedJson = parseNestedBundle((Bundle) value);
                jsonObject.put(key, nestedJson);
            } else {
                jsonObject.put(key, value != null ? value.toString() : "null");
            }
        }
        
        return jsonObject;
    }
    
    /**
     * 解析集合类型为JSONArray
     */
    private static JSONArray parseCollection(Iterable<?> collection) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        
        // Bundle items become JSONObjects and all other items become strings, null becoming
        // "null"; nested collections are not expanded.
        for (Object item : collection) {
            if (item instanceof Bundle) {
                JSONObject bundleJson = parseNestedBundle((Bundle) item);
                jsonArray.put(bundleJson);
            } else {
                jsonArray.put(item != null ? item.toString() : "null");
            }
        }
        
        return jsonArray;
    }
    
    /**
     * 打印JSONObject（美化格式）
     */
    private static void printJsonObject(JSONObject jsonObject, int indent) throws JSONException {
        // Each indent level adds four spaces, so indent 2 gives an eight-space prefix.
        StringBuilder indentStr = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            indentStr.append("    ");
        }
        
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            
            // An object value gets a "key:" header with its children one level deeper and no
            // closing line, while an array value is closed by a "]" line at this key's own level.
            if (value instanceof JSONObject) {
                Log.d(TAG, indentStr.toString() + key + ":");
                printJsonObject((JSONObject) value, indent + 1);
            } else if (value instanceof JSONArray) {
                Log.d(TAG, indentStr.toString() + key + ": [");
                printJsonArray((JSONArray) value, indent + 1);
                Log.d(TAG, indentStr.toString() + "]");
            } else {
                Log.d(TAG, indentStr.toString() + key + ": " + value);
            }
        }
    }
    
    /**
     * 打印JSONArray（美化格式）
     */
    private static void printJsonArray(JSONArray jsonArray, int indent) throws JSONException {
        StringBuilder indentStr = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            indentStr.append("    ");
        }
        
        // Elements are logged without their index. For example, a list ["a", bundle{x=1}] under
        // key k at indent 0 prints "k: [", "    a", "    {", "        x: 1", "    }", "]".
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            
            if (value instanceof JSONObject) {
                Log.d(TAG, indentStr.toString() + "{");
                printJsonObject((JSONObject) value, indent + 1);
                Log.d(TAG, indentStr.toString() + "}");
            } else if (value instanceof JSONArray) {
                Log.d(TAG, indentStr.toString() + "[");
                printJsonArray((JSONArray) value, indent + 1);
                Log.d(TAG, indentStr.toString() + "]");
            } else {
                Log.d(TAG, indentStr.toString() + value);
            }
        }
    }
}
