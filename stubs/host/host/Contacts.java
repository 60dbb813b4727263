/*
 * Stand-in for the phone's contacts provider (a host, not rebuilt): it answers PhoneLookup queries
 * with the display name and lookup key of the numbers it knows, some of the sample's. Both numbers
 * of Eva share one lookup key, as one person with two phones.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class Contacts extends ContentProvider {
    static final String[][] PEOPLE = {
            {"+31610000001", "Anna de Vries", "anna"},
            {"+31610000002", "Bram Jansen", "bram"},
            {"+31610000003", "Carla Smit", "carla"},
            {"+31610000004", "Daan Bakker", "daan"},
            {"+31610000005", "Eva Visser", "eva"},
            {"+31610000006", "Eva Visser", "eva"},
            {"+31610000008", "Femke Mulder", "femke"},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!"phone_lookup".equals(uri.getPathSegments().get(0)))
            return cursor;
        for (String[] person : PEOPLE) {
            if (!person[0].equals(uri.getLastPathSegment()))
                continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = PhoneLookup.DISPLAY_NAME.equals(projection[i]) ? person[1] : PhoneLookup.LOOKUP_KEY.equals(projection[i]) ? person[2] : null;
            cursor.addRow(row);
        }
        return cursor;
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
