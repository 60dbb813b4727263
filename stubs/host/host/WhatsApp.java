/*
 * Stand-in for WhatsApp on the phone (a host, not rebuilt): the package com.whatsapp is installed,
 * and its message store, given as SQL, is laid down as the plain .crypt backup in
 * <external storage>/WhatsApp/Databases/, encrypted with that format's published key.
 */
package host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.ContactsContract;

import org.joda.time.LocalDate;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class WhatsApp {
    private static final String KEY = "346a23652a46392b4d73257c67317e352e3372482177652c";

    /** Installs WhatsApp with the sample's backup, and the contacts stand-in. */
    public static File install(Context context) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).installPackage(info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        return writeBackup(context, sample(), "msgstore.db.crypt");
    }

    public static String sample() {
        Scanner scanner = new Scanner(WhatsApp.class.getResourceAsStream("sample.sql"), "UTF-8").useDelimiter("\\A");
        return scanner.next();
    }

    /**
     * Runs the SQL (?1 is today's local midnight) into a new message store and writes it,
     * encrypted, as the backup file name.
     */
    public static File writeBackup(Context context, String sql, String name) throws Exception {
        File plain = new File(context.getCacheDir(), "whatsapp.db");
        plain.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(plain, null);
        Object[] midnight = {new LocalDate().toDateTimeAtStartOfDay().getMillis()};
        for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
            if (statement.trim().length() > 0)
                db.execSQL(statement, statement.contains("?") ? midnight : new Object[0]);
        }
        db.close();

        byte[] key = new byte[KEY.length() / 2];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Databases");
        folder.mkdirs();
        File backup = new File(folder, name);
        InputStream in = new FileInputStream(plain);
        OutputStream out = new CipherOutputStream(new FileOutputStream(backup), cipher);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        out.close();
        return backup;
    }
}
