/*
 * Exposes an app authorization flag to other processes through this content provider's call()
 * interface, while query, insert, delete and update do nothing useful. A call with method
 * get_auth_status returns a Bundle holding the current value of the static authorized flag under
 * result_value.
 */
package com.xiaomi.evreza.iccoa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * 车钥匙 ICCOA ConfigProvider
 */
public class ConfigProvider extends ContentProvider {

    private static final String TAG = "ConfigProvider";
    /**
     * This flag is public, static and mutable, so get_auth_status reports whatever value it holds
     * at the moment of the call; until something sets it, the value is false.
     */
    public static boolean authorized = false;

    @Override
    public final boolean onCreate() {
        Log.d(TAG, "onCreate: Provider initialized");
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query: " + uri.toString());
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        // The same fixed item MIME type is returned for every URI, because the URI is not
        // inspected.
        return "vnd.android.cursor.item/vnd.com.xiaomi.evreza.iccoa.authority.auth_status";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        Log.d(TAG, "call method: " + method);
        // Any method name other than get_auth_status falls through to ContentProvider.call, whose
        // default implementation returns null.
        return "get_auth_status".equals(method) ? buildResult(authorized) : super.call(method, arg, extras);
    }

    /**
     * 构建APP授权信息
     *
     * @param authorizated 是否授权通过
     * @return Bundle data
     */
    private static Bundle buildResult(boolean authorizated) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("result_value", authorizated);
        return bundle;
    }

}
