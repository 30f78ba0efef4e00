/*
 * Stand-in for the device's media provider, which Robolectric lacks. When an app that targets an
 * old SDK hands the camera a file:// EXTRA_OUTPUT, Android first asks the media provider to scan
 * that file (its "scan_file" call) and sends the camera the Uri that it answers. This one indexes
 * nothing and answers with the file's own Uri, so the camera writes the file itself.
 * Tests register it: Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class MediaScanner extends ContentProvider {
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
