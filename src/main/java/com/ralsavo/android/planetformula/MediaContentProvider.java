/*
 * Lets other apps read files from this app's cache directory through content URIs under img/.
 * onCreate registers the one pattern that openFile accepts. openFile screens the URI, matches it,
 * and opens its last path segment read-only from the cache directory, so a request for
 * img/shot.png opens shot.png there. The other provider operations return null or 0.
 */
package com.ralsavo.android.planetformula;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.ralsavo.android.planetformula.media";

    private static final String TAG = "MediaContentProvider";
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // '*' matches exactly one path segment, so img/a/b fails the match and openFile throws
        // FileNotFoundException for it.
        uriMatcher.addURI(AUTHORITY, "img/*", 1);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException
    {
        // Any URI containing "..", as written or once decoded, or lying outside the img/ prefix
        // is rejected with IllegalArgumentException before matching.
        if (Uri.decode(uri.toString()).contains("..")) {
            throw new IllegalArgumentException();
        }

        // This prefix spells out the authority literally, so it has to change whenever AUTHORITY
        // does.
        if (!uri.toString().startsWith("content://com.ralsavo.android.planetformula.media/img/")) {
            throw new IllegalArgumentException();
        }

        if (uriMatcher.match(uri) != 1) {
            Log.d(TAG, "Unsupported uri: " + uri);
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        // getLastPathSegment returns the decoded final segment, which is resolved against the
        // cache directory; if no such file exists, open throws FileNotFoundException.
        File f = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
}
