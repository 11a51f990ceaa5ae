/*
 * Serves SystemIconPackStore at content://dev.ralrolio.flymemod.icons: call("lookup", package,
 * {component, user}) answers which cached PNG replaces an app's icon, call("selection", pack)
 * hands the launcher's chosen pack to the store, and openFile reads "<snapshot>/<file>.png".
 * There is no table, so query returns nothing and insert, update and delete are refused.
 */
package dev.ralrolio.flymemod;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public final class SystemIconPackProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // The store is fetched on each call, after the application has created it.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("lookup".equals(method)) {
            return SystemIconPackStore.get(getContext())
                    .lookup(arg, extras.getString("component"), extras.getInt("user"));
        }
        if ("selection".equals(method)) {
            SystemIconPackStore.get(getContext()).select(arg);
            return null;
        }
        return super.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return SystemIconPackStore.get(getContext()).open(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
