/*
 * Answers slash-separated text queries for statistics, contacts, messages, media, bitmaps and
 * strings by overriding ObjectWorker's process hooks and dispatching on the first part of each
 * query to Database calls. decodeUri splits each query, keeping text inside braces as one part,
 * and replaces a named period such as LastWeek with numeric begin and end milliseconds that end
 * with the last finished day. The collection, contact and message hooks do one of three things:
 * re-issue a named-period query in numeric form, hand a bare numeric query to a base method that
 * queries the database, or fetch that base part through the load methods and apply a trailing
 * modifier such as Top5, SortByName or CleanAndSort. Methods that look up a contact first make
 * sure contacts are in memory under mInitLock. One shared instance, bound to the first Context
 * given, also runs the start-up warm-up, the preload queries and the daily alarm that starts
 * PreloaderService.
 */
package com.drabedex.whatstat.cache;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;

import com.drabedex.whatstat.PreloaderService;
import com.drabedex.whatstat.R;
import com.drabedex.whatstat.cards.SpentTimeCard;
import com.drabedex.whatstat.database.ComparatorContactName;
import com.drabedex.whatstat.database.ComparatorDatasetDataDesc;
import com.drabedex.whatstat.database.ComparatorDatasetLabel;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.database.Database.Contact;
import com.drabedex.whatstat.database.Dataset;
import com.drabedex.whatstat.database.DatasetCollection;
import com.drabedex.whatstat.database.Media;
import com.drabedex.whatstat.database.Message;
import com.drabedex.whatstat.util.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class ObjectFetcher extends ObjectWorker {

    /**
     * Database instance taken in the constructor; all database reads and the open and close calls
     * below go through it.
     */
    Database mDatabase;
    /**
     * Context from the first getInstance call, used for string resources, the contacts provider,
     * broadcasts, preferences and the alarm.
     */
    Context mContext;

    /**
     * Reset by each decodeUri call and used only through withMillis, which rebases an instant onto
     * local midnight of its day.
     */
    DateMidnight dateMidnight;
    /**
     * Last second of the last finished day, recomputed by every decodeUri call and shared by all
     * periods it expands.
     */
    Long endDate;
    static ObjectFetcher instance;
    /**
     * Monitor for the one-time contact load in init and processBaseContactArray. Java monitors are
     * reentrant, so a load that calls back into either method on the same thread does not block.
     */
    private final Object mInitLock = new Object();

    /**
     * Private, so instances come only from getInstance.
     */
    private ObjectFetcher(Context context) {
        super(context);
        mDatabase = Database.getInstance(context);
        mContext = context;
    }

    /**
     * Creates the instance on the first call with that Context. Later calls return the same
     * object, so their Context argument has no effect.
     */
    public static ObjectFetcher getInstance(Context context) {
        if ( instance == null )
            instance = new ObjectFetcher(context);

        return instance;
    }


    /**
     * Called before a contact is looked up by id. The first caller loads contacts through the
     * Contacts/#All query and marks them loaded; later callers find isLoaded true and only pass
     * through the lock.
     */
    private void init()
    {
        synchronized (mInitLock) {

            // this will only happen once, when contacts are not loaded yet
            if ( !Contact.isLoaded() )
            {
                // Loads contacts into memory
                loadContactArray("Contacts/#All");
                // The loaded flag is set here rather than in processBaseContactArray's
                // Contacts/#All branch, which only fills the array.
                Database.Contact.setDoneLoading();
            }
            mInitLock.notifyAll();
        }
    }

    // Splits the query at '/' (text in {} is kept as one part) and replaces a named timeperiod by begin and end date
    private String[] decodeUri(Object data)
    {
        // Both fields are set again on every call, so a named period always resolves against the
        // current clock.
        dateMidnight = new DateMidnight();

        // The day is treated as unfinished until 05:00. At 10:00 on day D, endDate is D−1
        // 23:59:59; at 03:00 on day D it is D−2 23:59:59.
        if ( new DateTime().hourOfDay().get() > 4 )
            endDate = new DateMidnight().toDateTime().minusSeconds(1).getMillis();
        else
            endDate = new DateMidnight().minusDays(1).toDateTime().minusSeconds(1).getMillis();


        // Query syntax: parts are separated by '/', and '{...}' wraps one part that may itself
        // contain '/'.
        String dataString = (String)data;
        int start = 0;
        ArrayList<String> dataArrayList = new ArrayList<String>();

        // True while inside braces, where '/' does not split.
        boolean hold = false;

        for ( int i = 0; i < dataString.length(); i++)
        {
            if ( dataString.charAt(i) == '/' && !hold )
            {
                dataArrayList.add(dataString.substring(start, i));
                start = i+1;
            }
            else if ( dataString.charAt(i) == '}' )
            {
                // A closing brace ends the braced part. The i++ skips the character after the
                // brace, expected to be the '/' separator, and start moves past it. For example,
                // "File/{/a/b.jpg}/64" yields File, /a/b.jpg and 64.
                dataArrayList.add(dataString.substring(start, i));
                i++;
                start = i+1;
                hold = false;
            }
            else if ( dataString.charAt(i) == '{' )
            {
                // An opening brace starts the part at the next character; anything before it since
                // the last separator is dropped.
                hold = true;
                start = i+1;
            }
            else if ( i == dataString.length()-1 )
                dataArrayList.add(dataString.substring(start, i+1));
        }
        // The final part is added only when the last character is an ordinary one. A trailing '/'
        // or '}' has already closed it, so no empty part follows:
        // "Timeperiod/#Users/AllTime/EllapsedTime/" gives four parts.
        String[] dataArray = dataArrayList.toArray(new String[dataArrayList.size()]);

        // Fewer than two parts returns null instead of an array.
        if ( dataArray.length < 2 )
            return null;

        // Names are tried in this list's order, not by their position in the query, so only the
        // first name found is expanded.
        String[] disallowedStrings = {"AllTime", "Today", "Yesterday", "LastWeek", "LastMonth", "LastYear", "SinceLastLogin"};
        int i = 0;
        // Index of the matched part, or −1 when none matches.
        int s = -1;

        search:
        for ( String dstring : disallowedStrings )
            for ( i = 0; i < dataArray.length; i++ )
                if ( dataArray[i].equalsIgnoreCase(dstring) )
                {
                    s = i;
                    break search;
                }

        // No named period: the split parts are returned as they are, so a query already in numeric
        // form passes straight through.
        if ( s == -1 )
            return dataArray;

        // disallowed timeframes exist in query, handling
        String command = dataArray[s];
        // The array is one slot longer. The name's slot s gets the begin date, s+1 gets the end
        // date, and later parts shift right by one. For example, [Messagecount, #Users, LastWeek,
        // TotalValue] becomes [Messagecount, #Users, begin, end, TotalValue].
        String[] newDataArray = new String[dataArray.length+1];

        for ( i = 0; i < s; i++ )
            newDataArray[i] = dataArray[i];

        for ( i = s+1; i < dataArray.length; i++ )
            newDataArray[i+1] = dataArray[i];

        // Every period ends at endDate; only the begin differs.
        newDataArray[s+1] = String.valueOf(endDate);

        // AllTime begins at the first message date over all contacts, taken from the
        // FirstDate/#All query. processLong answers that query over the range 1 to Long.MAX_VALUE
        // because it has only two parts.
        if ( "AllTime".equalsIgnoreCase(command) ) {
            newDataArray[s] = String.valueOf(loadLong("FirstDate/#All"));
        } else if ( "Today".equalsIgnoreCase(command) ) {
            // withMillis on a DateMidnight lands on local midnight. Today and Yesterday therefore
            // both begin at the start of the day containing endDate and cover that single day.
            newDataArray[s] = String.valueOf(dateMidnight.withMillis(endDate).getMillis());
        } else if ( "Yesterday".equalsIgnoreCase(command) ) {
            newDataArray[s] = String.valueOf(dateMidnight.withMillis(endDate).getMillis());
        } else if ( "LastWeek".equalsIgnoreCase(command) ) {
            // Seven days including the end day: at 10:00 on day D the range runs from midnight of
            // D−7 to D−1 23:59:59.
            newDataArray[s] = String.valueOf(dateMidnight.withMillis(endDate).minusDays(6).getMillis());
        } else if ( "LastMonth".equalsIgnoreCase(command) ) {
            // Back one calendar month, then forward one day, so the span is a month that counts
            // the end day once.
            newDataArray[s] = String.valueOf(dateMidnight.withMillis(endDate).minusMonths(1).plusDays(1).getMillis());
        } else if ( "Last3Month".equalsIgnoreCase(command) ) {
            newDataArray[s] = String.valueOf(dateMidnight.withMillis(endDate).minusMonths(3).plusDays(1).getMillis());
        } else if ( "LastHalfYear".equalsIgnoreCase(command) ) {
            newDataArray[s] = String.valueOf(dateMidnight.withMillis(endDate).minusMonths(6).plusDays(1).getMillis());
        } else if ( "LastYear".equalsIgnoreCase(command) ) {
            newDataArray[s] = String.valueOf(dateMidnight.withMillis(endDate).minusYears(1).plusDays(1).getMillis());
        } else if ( "SinceLastLogin".equalsIgnoreCase(command) ) {
            // Back two weeks, then forward one day, giving fourteen days that end at endDate.
            newDataArray[s] = String.valueOf(dateMidnight.withMillis(endDate).minusWeeks(2).plusDays(1).getMillis());
        }

        return newDataArray;

    }


    /**
     * Case-sensitive substring test that picks the re-request path in the hooks. SinceLastLogin is
     * not listed, so such queries take the numeric path, where decodeUri still expands it.
     */
    private boolean containsTimeperiodInWords(String data)
    {
        String[] disallowedStrings = {"AllTime", "Today", "Yesterday", "LastWeek", "LastMonth", "LastYear"};
        for ( String dstring : disallowedStrings )
        {
            if ( data.contains(dstring) )
                return true;
        }
        return false;
    }

    /**
     * Joins parts with '/', the inverse of splitting for parts that contain no '/' or braces. It
     * needs at least one part, because the final substring removes the trailing separator. For
     * example, [Messagecount, #Users, 100, 200] gives "Messagecount/#Users/100/200".
     */
    private String arrayToString(String[] dataArray)
    {
        String dataString = "";
        for ( String string : dataArray )
            dataString += string + "/";

        return dataString.substring(0, dataString.length()-1);
    }

    //############ Client hooks to provide required data ##############

    @Override
    protected Long processLong(Object data)
    {
        // Accepts FirstDate or LastDate with an id and an optional numeric range; any named period
        // has already been expanded into two numbers by this point.
        String[] dataArray = decodeUri(data);

        if ( dataArray.length < 2)
            return null;

        String command = dataArray[0];
        String id = dataArray[1];

        // Unless there are exactly four parts, the range stays unbounded, from 1 to
        // Long.MAX_VALUE.
        Long BeginDate = 1L;
        Long EndDate = Long.MAX_VALUE;
        if ( dataArray.length == 4 )
        {
            BeginDate = Long.valueOf(dataArray[2]);
            EndDate = Long.valueOf(dataArray[3]);
        }

        if ("FirstDate".equalsIgnoreCase(command))
            return mDatabase.getFirstDate(id, BeginDate, EndDate);
        if ( "LastDate".equalsIgnoreCase(command)  )
            return mDatabase.getLastDate(id, BeginDate, EndDate);

        return null;
    }


    /**
     * Dataset queries have the form command/id/begin/end, optionally followed by a modifier. A
     * query naming a period is expanded and requested again with numbers. A four-part numeric
     * query goes to processBaseDatasetCollection. A longer one fetches its first four parts
     * through loadDatasetCollection and applies the fifth part to that result. Shorter numeric
     * queries give null.
     */
    @Override
    protected DatasetCollection processDatasetCollection(Object data)
    {
        DatasetCollection datasetCollection = null;
        DatasetCollection intermediate = null;

        boolean captured = false;

        if ( containsTimeperiodInWords(data.toString()) )
        {
            String[] dataArray = decodeUri(data);
            if ( dataArray.length >= 3 )
            {
                captured = true;
                // Re-issued in numeric form: Messagecount/#Users/LastWeek becomes
                // Messagecount/#Users/<begin>/<end>.
                datasetCollection = loadDatasetCollection(arrayToString(dataArray));
            }
        }
        else
        {
            String[] dataArray = decodeUri(data);
            if ( dataArray.length >= 4 )
            {
                if ( !captured && dataArray.length == 4 )
                {
                    captured = true;
                    // The original query is passed on, and the base method splits it again.
                    datasetCollection = processBaseDatasetCollection(data);
                }
                else if ( dataArray.length > 4 )
                {
                    if ( !captured )
                    {
                        // The base collection for the first four parts comes through the loader;
                        // the modifier then works on that result.
                        intermediate = loadDatasetCollection(dataArray[0]+"/"+dataArray[1]+"/"+dataArray[2]+"/"+dataArray[3]);
                        captured = true;
                    }

                    // An unrecognised modifier returns the base collection unchanged.
                    if ( "Top5".equalsIgnoreCase(dataArray[4]) )
                    {
                        // Top5 and Top25 first drop entries whose data is not positive, sort with
                        // ComparatorDatasetDataDesc, and keep the first five or twenty-five.
                        datasetCollection = trim(sortByData(intermediate), 5);
                    }
                    else if ( "Top25".equalsIgnoreCase(dataArray[4]) )
                    {
                        datasetCollection = trim(sortByData(intermediate), 25);
                    }
                    else if ( "SortByData".equalsIgnoreCase(dataArray[4]) )
                    {
                        datasetCollection =  sortByData(intermediate);
                    }
                    else if ( "SortByName".equalsIgnoreCase(dataArray[4]) )
                    {
                        datasetCollection =  sortByName(intermediate);
                    }
                    else
                        datasetCollection = intermediate;
                }
            }
        }

        return datasetCollection;
    }

    /**
     * Runs the database query named by the first part for the id, over the range in parts three
     * and four. The result is named after the contact, or after private or group messages for the
     * per-period counts. An unknown command yields a collection whose datasets stay null.
     */
    private DatasetCollection processBaseDatasetCollection(Object data)
    {
        // The contact lookup below needs contacts in memory.
        init();
        DatasetCollection datasetCollection = null;

        String[] dataArray = decodeUri(data);

        if ( dataArray.length >= 4 )
        {
            datasetCollection = new DatasetCollection();
            String command = dataArray[0];
            String id = dataArray[1];
            long beginDate = Long.parseLong(dataArray[2]);
            long endDate = Long.parseLong(dataArray[3]);
            // Default name; the per-period branches overwrite it with a fixed label.
            datasetCollection.name = Database.Contact.getContact(id).getName();

            // This branch and others like it narrow the range to the id's own first and last
            // message dates inside the requested window, loaded through FirstDate and LastDate
            // queries. The per-day, week, month and year branches and WordCount pass the raw begin
            // and end.
            if ( "ContactsContactedWith".equalsIgnoreCase(command) )
                datasetCollection.datasets = mDatabase.getContactsContactedWith(id, loadLong("FirstDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]), loadLong("LastDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]));
            else if ( "Messagecount".equalsIgnoreCase(command) )
                datasetCollection.datasets = mDatabase.getMessagecount(id, loadLong("FirstDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]), loadLong("LastDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]));
            else if ( "MessagecountAdjusted".equalsIgnoreCase(command) )
                datasetCollection.datasets = mDatabase.getMessagecountAdjusted(id, loadLong("FirstDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]), loadLong("LastDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]));
            else if ( "MessagecountPerDay".equalsIgnoreCase(command) ) {
                datasetCollection.name = mContext.getResources().getString(R.string.txtPrivateMessages);
                datasetCollection.datasets = mDatabase.getMessagecountPerDay(id, beginDate, endDate);
            } else if ( "MessagecountPerWeek".equalsIgnoreCase(command) ) {
                datasetCollection.name = mContext.getResources().getString(R.string.txtPrivateMessages);
                datasetCollection.datasets = mDatabase.getMessagecountPerWeek(id, beginDate, endDate);
            } else if ( "MessagecountPerMonth".equalsIgnoreCase(command) ) {
                datasetCollection.name = mContext.getResources().getString(R.string.txtPrivateMessages);
                datasetCollection.datasets = mDatabase.getMessagecountPerMonth(id, beginDate, endDate);
            } else if ( "MessagecountPerYear".equalsIgnoreCase(command) ) {
                datasetCollection.name = mContext.getResources().getString(R.string.txtPrivateMessages);
                datasetCollection.datasets = mDatabase.getMessagecountPerYear(id, beginDate, endDate);
            } else if ( "GroupMessagecountPerDay".equalsIgnoreCase(command) ) {
                datasetCollection.name = mContext.getResources().getString(R.string.txtGroupMessages);
                datasetCollection.datasets = mDatabase.getGroupMessagecountPerDay(id, beginDate, endDate);
            } else if ( "GroupMessagecountPerWeek".equalsIgnoreCase(command) ) {
                datasetCollection.name = mContext.getResources().getString(R.string.txtGroupMessages);
                datasetCollection.datasets = mDatabase.getGroupMessagecountPerWeek(id, beginDate, endDate);
            } else if ( "GroupMessagecountPerMonth".equalsIgnoreCase(command) ) {
                datasetCollection.name = mContext.getResources().getString(R.string.txtGroupMessages);
                datasetCollection.datasets = mDatabase.getGroupMessagecountPerMonth(id, beginDate, endDate);
            } else if ( "GroupMessagecountPerYear".equalsIgnoreCase(command) ) {
                datasetCollection.name = mContext.getResources().getString(R.string.txtGroupMessages);
                datasetCollection.datasets = mDatabase.getGroupMessagecountPerYear(id, beginDate, endDate);
            } else if ( "MessagecountPerHourCumulative".equalsIgnoreCase(command) )
                datasetCollection.datasets = mDatabase.getMessagecountPerHourCumulative(id, loadLong("FirstDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]), loadLong("LastDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]));
            else if ( "MessagecountPerDayOfMonthCumulative".equalsIgnoreCase(command) )
                datasetCollection.datasets = mDatabase.getMessagecountPerDayOfMonthCumulative(id, loadLong("FirstDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]), loadLong("LastDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]));
            else if ( "MessagecountPerWeekdayCumulative".equalsIgnoreCase(command) )
                datasetCollection.datasets = mDatabase.getMessagecountPerWeekdayCumulative(id, loadLong("FirstDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]), loadLong("LastDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]));
            else if ( "MessagecountPerMonthCumulative".equalsIgnoreCase(command) )
                datasetCollection.datasets = mDatabase.getMessagecountPerMonthCumulative(id, loadLong("FirstDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]), loadLong("LastDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]));
            else if ( "StartConversationcount".equalsIgnoreCase(command) )
                datasetCollection.datasets = mDatabase.getStartConversationCount(id, loadLong("FirstDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]), loadLong("LastDate/"+id+"/"+dataArray[2]+"/"+dataArray[3]));
            else if ( "WordCount".equalsIgnoreCase(command) )
                datasetCollection.datasets = mDatabase.getWordCount(id, beginDate, endDate);
        }
        return datasetCollection;
    }



    /**
     * Returns a new, unnamed collection holding only the entries with positive data, ordered by
     * ComparatorDatasetDataDesc; the input is left as it was. A null collection or null datasets
     * come back unchanged.
     */
    private DatasetCollection sortByData(DatasetCollection datasetCollection)
    {
        if ( datasetCollection == null || datasetCollection.datasets == null )
            return datasetCollection;

        ArrayList<Dataset> arrayListDataset = new ArrayList<Dataset>();

        for ( int i = 0; i < datasetCollection.datasets.length; i++ )
        {
            if ( datasetCollection.datasets[i].data > 0 )
                arrayListDataset.add(datasetCollection.datasets[i]);
        }

        Collections.sort(arrayListDataset, new ComparatorDatasetDataDesc());
        DatasetCollection dc = new DatasetCollection();
        dc.name = "";
        dc.datasets = arrayListDataset.toArray(new Dataset[arrayListDataset.size()]);

        return dc;
    }

    /**
     * Keeps every entry, including zeros, in a new unnamed collection ordered by
     * ComparatorDatasetLabel.
     */
    private DatasetCollection sortByName(DatasetCollection datasetCollection)
    {
        if ( datasetCollection == null || datasetCollection.datasets == null )
            return datasetCollection;

        ArrayList<Dataset> arrayListDataset = new ArrayList<Dataset>();
        arrayListDataset.addAll(Arrays.asList(datasetCollection.datasets));

        Collections.sort(arrayListDataset, new ComparatorDatasetLabel());
        DatasetCollection dc = new DatasetCollection();
        dc.name = "";
        dc.datasets = arrayListDataset.toArray(new Dataset[arrayListDataset.size()]);

        return dc;
    }

    /**
     * Shortens the collection in place to at most size entries and returns the same object. Arrays
     * no longer than size are kept whole: three entries with size 5 stay three.
     */
    private DatasetCollection trim(DatasetCollection datasetCollection, int size)
    {
        if ( datasetCollection == null || datasetCollection.datasets == null )
            return datasetCollection;

        if ( datasetCollection.datasets.length == size )
            return datasetCollection;

        Dataset[] datasets = new Dataset[Math.min(size, datasetCollection.datasets.length)];
        for ( int i = 0; i < datasets.length; i++ )
            datasets[i] = datasetCollection.datasets[i];

        datasetCollection.datasets = datasets;

        return datasetCollection;
    }



    /**
     * Avatar/id and File/path return the image as found. One extra number gives a square of that
     * size, and two give height then width: Avatar/x/64 fetches Avatar/{x} through loadBitmap and
     * scales it to 64 by 64. Paths containing '/' must be wrapped in braces.
     */
    @Override
    protected Bitmap processBitmap(Object data)
    {
        Bitmap bitmap = null;

        String[] dataArray = decodeUri(data);

        if ( dataArray.length >= 2 )
        {
            // With two parts and any other command, nothing matches and null is returned.
            if ( dataArray.length == 2 )
            {
                String command = dataArray[0];
                String id = dataArray[1];
                if ("Avatar".equalsIgnoreCase(command))
                    return getAvatar(id);

                if ("File".equalsIgnoreCase(command))
                    return getFile(id);

            }
            if ( dataArray.length == 3 )
            {
                // The target is wrapped in braces again, so a path containing '/' stays one part
                // when it is split again.
                bitmap = loadBitmap(dataArray[0]+"/{"+dataArray[1]+"}");
                int size = Integer.parseInt(dataArray[2]);
                bitmap = resizeBitmap(bitmap, size, size);
            }
            else if ( dataArray.length == 4 )
            {
                bitmap = loadBitmap(dataArray[0]+"/{"+dataArray[1]+"}");
                int height = Integer.parseInt(dataArray[2]);
                int width = Integer.parseInt(dataArray[3]);
                bitmap = resizeBitmap(bitmap, height, width);
            }
        }
        return bitmap;
    }

    /**
     * Tags are skipped. For other contacts, looks for a picture file in the Profile Pictures
     * folder on external storage, named after the part of each contact id before '@', and takes
     * the first one that exists. If none is found and the contact is a user, it falls back to the
     * photo in the Android contacts provider, found through the contact's lookup key.
     */
    protected Bitmap getAvatar(String id)
    {
        init();
        Bitmap bitmap = null;
        Contact contact = Database.Contact.getContact(id);

        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !contact.isTag() )
        {
            for ( String contactId : contact.getIds() )
            {
                // Ids without '@' are skipped; an id 123@host looks for 123.jpg.
                int pos = contactId.indexOf('@');
                if ( pos != -1 )
                {
                    File file = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Profile Pictures/" + contactId.substring(0,pos) + ".jpg");
                    if ( file.exists() )
                    {
                        bitmap = BitmapFactory.decodeFile(file.toString());
                        break;
                    }
                }
            }
        }

        if ( bitmap == null )
        {
            // We enter here when there was no file from WhatsApp, so let's see if there is a avatar in the android contacts database

            if ( contact.isUser() ) {
                bitmap = getAvatar(mContext, contact.getLookUpKey() );
            }

        }
        return bitmap;
    }


    // works on devices with API 11 and up (Android Version 3.0 and up), returns null on older systems
    @SuppressLint("NewApi")
	public Bitmap getAvatar(Context context, String lookupKey)
    {
        // Returns null for a null or empty key, below API 11, or when the provider has no photo.
        // Any exception while opening or decoding is swallowed and also gives null. The resolver
        // comes from mContext, not from the context argument, and the true flag asks for the
        // high-resolution photo.
        Bitmap bitmap = null;

        try {

            if ( lookupKey != null && lookupKey.length() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mContext != null ) {
                InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), true);
                if (photo_stream != null) {
                    BufferedInputStream buf = new BufferedInputStream(photo_stream);
                    bitmap = BitmapFactory.decodeStream(buf);
                    buf.close();
                }
            }

        } catch (Exception e) {
        }
        return bitmap;
    }



    protected Bitmap getFile(String filename)
    {
        Bitmap bitmap = null;
        // Takes the path exactly as given in the query. Returns null when storage is not mounted
        // or the file does not exist.
        if ( filename != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
        {
            File file = new File(filename);
            if ( file.exists() )
            {
                bitmap = BitmapFactory.decodeFile(filename);
            }
        }
        return bitmap;
    }

    /**
     * Each axis is scaled on its own, so the aspect ratio is not kept; note the parameter order is
     * height, then width. For example, a bitmap 200 wide and 100 high sized to 64 by 64 uses
     * factors 0.32 and 0.64.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int newHeight, int newWidth)
    {
        if ( bitmap == null )
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // With filter false, pixels are sampled without smoothing.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }


    /**
     * A query naming a period is expanded and requested again. A two-part query goes to
     * processBaseContactArray. A third part selects SortByName or CleanAndSort on the base result
     * of the first two parts; any other third part returns that result unchanged.
     */
    @Override
    protected Contact[] processContactArray(Object data)
    {
        Contact[] contacts = null;
        Contact[] intermediate = null;

        boolean captured = false;

        if ( containsTimeperiodInWords(data.toString()) )
        {
            String[] dataArray = decodeUri(data);
            if ( dataArray.length >= 1 )
            {
                captured = true;
                contacts = loadContactArray(arrayToString(dataArray));
            }
        }
        else
        {
            String[] dataArray = decodeUri(data);
            if ( dataArray.length >= 2 )
            {
                if ( !captured & dataArray.length == 2 )
                {
                    captured = true;
                    contacts = processBaseContactArray(data);
                }
                else if ( dataArray.length > 2 )
                {
                    intermediate = loadContactArray(dataArray[0]+"/"+dataArray[1]);
                    if ( "SortByName".equalsIgnoreCase(dataArray[2]) )
                        contacts = sortByName(intermediate);
                    else if ( "CleanAndSort".equalsIgnoreCase(dataArray[2]) )
                    {
                        // CleanAndSort requests the sorted list through the loader and then drops
                        // contacts without a name; the unsorted load just above is discarded.
                        intermediate = loadContactArray(dataArray[0]+"/"+dataArray[1]+"/"+"SortByName");

                        contacts = removeNumbers(intermediate);
                    }
                    else
                        contacts = intermediate;
                }
            }
        }

        return contacts;
    }

    /**
     * First makes sure contacts are loaded, under mInitLock. It then answers Contacts with #All,
     * #Users, #Groups or #Tags, and Contact, CatchUpContact, Groupmembers or MemberOfGroups with
     * an id. Any other combination gives null.
     */
    protected Contact[] processBaseContactArray(Object data)
    {
        synchronized (mInitLock) {

            if ( !Contact.isLoaded() )
            {
                // Only the Contacts/#All query itself triggers the database load. Any other query
                // first requests Contacts/#All through the loader and marks loading done,
                // re-entering this lock on the same thread if the loader calls back here.
                if ( "Contacts/#All".equalsIgnoreCase((String)data))
                {
                    // when contacts get loaded, array get populated.
                    mDatabase.loadContacts();
                }
                else
                {
                    // Loads contacts into memory
                    loadContactArray("Contacts/#All");
                    Database.Contact.setDoneLoading();
                }
            }
            mInitLock.notifyAll();

        }


        String[] dataArray = decodeUri(data);


        if ( dataArray.length < 2 )
            return null;

        String command = dataArray[0];
        String id = dataArray[1];


        if ( "Contacts".equalsIgnoreCase(command) )
        {
            if ( "#All".equalsIgnoreCase(id) )
                return Database.Contact.getAll();
            if ( "#Users".equalsIgnoreCase(id) )
                return mDatabase.getUsers();
            if ( "#Groups".equalsIgnoreCase(id) )
                return mDatabase.getGroups();
            if ( "#Tags".equalsIgnoreCase(id) )
                return mDatabase.getTags();
        }
        else if ( "Contact".equalsIgnoreCase(command))
        {
            return new Contact[]{Database.Contact.getContact(id)};
        }
        else if ( "CatchUpContact".equalsIgnoreCase(command))
        {
            return new Contact[]{mDatabase.getCatchUpContact(id)};
        }
        else if ( "Groupmembers".equalsIgnoreCase(command) )
        {
            return Database.Contact.getContact(id).getGroupMembers();
        }
        else if ( "MemberOfGroups".equalsIgnoreCase(command) )
        {
            return Database.Contact.getContact(id).getMemberOfGroups();
        }
        return null;
    }


    /**
     * List.toArray, given an array of the same length, fills that array. The caller's array is
     * therefore reordered in place and returned.
     */
    private Contact[] sortByName(Contact[] contacts)
    {
        if ( contacts == null )
            return null;

        ArrayList<Contact> arrayList = new ArrayList<Contact>();
        arrayList.addAll(Arrays.asList(contacts));

        Collections.sort(arrayList, new ComparatorContactName());
        return arrayList.toArray(contacts);
    }

    /**
     * Returns a new array holding only the contacts for which hasName is true, in their original
     * order.
     */
    private Contact[] removeNumbers(Contact[] contacts)
    {
        if ( contacts == null )
            return null;

        ArrayList<Contact> arrayList = new ArrayList<Contact>();

        for ( int i = 0; i < contacts.length; i++ ) {
            if (contacts[i].hasName()) {
                arrayList.add(contacts[i]);
            }
        }

        return arrayList.toArray(new Contact[arrayList.size()]);
    }

    /**
     * Message queries follow the dataset pattern: named periods are expanded and requested again,
     * four numeric parts go to processBaseMessageArray, and longer queries return the base result
     * of the first four parts with the extra parts ignored.
     */
    @Override
    protected Message[] processMessageArray(Object data)
    {
        Message[] messages = null;
        Message[] intermediate = null;

        boolean captured = false;

        if ( containsTimeperiodInWords(data.toString()) )
        {
            String[] dataArray = decodeUri(data);
            if ( dataArray.length >= 3 )
            {
                captured = true;
                messages = loadMessageArray(arrayToString(dataArray));
            }
        }
        else {
            String[] dataArray = decodeUri(data);
            if ( dataArray.length >= 4 )
            {
                if ( !captured && dataArray.length == 4 )
                {
                    captured = true;
                    messages = processBaseMessageArray(data);
                }
                else if ( dataArray.length > 4 )
                {
                    if ( !captured )
                    {
                        intermediate = loadMessageArray(dataArray[0]+"/"+dataArray[1]+"/"+dataArray[2]+"/"+dataArray[3]);
                        captured = true;
                    }
                    messages = intermediate;
                }
            }
        }

        return messages;
    }

    /**
     * FirstMessage, FirstMessageCombined (same database call) and LastMessage each return a
     * one-element array over the given range; other commands give null.
     */
    private Message[] processBaseMessageArray(Object data)
    {
        init();

        String[] dataArray = decodeUri(data);

        if ( dataArray.length < 4 )
            return null;

        String command = dataArray[0];
        String id = dataArray[1];
        long beginDate = Long.parseLong(dataArray[2]);
        long endDate = Long.parseLong(dataArray[3]);

        if ( "FirstMessage".equalsIgnoreCase(command) )
        {
            return new Message[]{mDatabase.getFirstMessage(id, beginDate, endDate)};
        }
        if ( "FirstMessageCombined".equalsIgnoreCase(command) )
        {
            return new Message[]{mDatabase.getFirstMessage(id, beginDate, endDate)};
        }
        if ( "LastMessage".equalsIgnoreCase(command) )
        {

            return new Message[]{mDatabase.getLastMessage(id, beginDate, endDate)};
        }
        return null;
    }


    /**
     * Media queries need command/id/begin/end after expansion; decodeUri expands a named period
     * here directly instead of re-requesting. For #All, the command picks the media type passed to
     * the database. For any other id, the #All result for the same command and range is loaded and
     * filtered down to the ids that belong to that id.
     */
    @Override
    protected Media[] processMediaArray(Object data)
    {
        init();

        String[] dataArray = decodeUri(data);

        if ( dataArray.length < 4 )
            return null;

        String command = dataArray[0];
        String id = dataArray[1];
        Long BeginDate = Long.valueOf(dataArray[2]);
        Long EndDate = Long.valueOf(dataArray[3]);


        if ( "#All".equalsIgnoreCase(id) )
        {
            // media type: 0 any, 1 image, 2 audio, 3 video
            if ( "Media".equalsIgnoreCase(command) )
            {
                return mDatabase.getMedia(id, BeginDate, EndDate, 0);
            }
            else if ( "Audio".equalsIgnoreCase(command) )
            {
                return mDatabase.getMedia(id, BeginDate, EndDate, 2);
            }
            else if ( "Video".equalsIgnoreCase(command) )
            {
                return mDatabase.getMedia(id, BeginDate, EndDate, 3);
            }
            else if ( "Image".equalsIgnoreCase(command) )
            {
                return mDatabase.getMedia(id, BeginDate, EndDate, 1);
            }
        }
        else
        {
            // Filters the media of all contacts down to the ids of the requested contact
            Media[] media = loadMediaArray(dataArray[0]+"/#All/"+dataArray[2]+"/"+dataArray[3]);

            ArrayList<Media> arrayListMedia = new ArrayList<Media>();

            ArrayList<String> ids = null;

            // Ids starting with '#' stand for sets. #Users and #Groups use those lists, and any
            // other such id uses that contact's group members; the ids of all of them are pooled.
            if ( id.startsWith("#") )
            {
                ids = new ArrayList<String>();
                Contact[] groupMembers;
                if ( "#Users".equalsIgnoreCase(id) )
                    groupMembers = mDatabase.getUsers();
                else if ( "#Groups".equalsIgnoreCase(id) )
                    groupMembers = mDatabase.getGroups();
                else
                    groupMembers = Database.Contact.getContact(id).getGroupMembers();

                if ( groupMembers != null && groupMembers.length > 0 )
                {
                    for ( Contact contact : groupMembers )
                    {
                        ids.addAll(contact.getIds());
                    }
                }
            }
            else
            {
                ids = Database.Contact.getContact(id).getIds();
            }

            // Keeps each media item whose id matches a collected id, ignoring case, and the break
            // adds an item only once. For example, Image/#Users/LastWeek loads Image/#All over the
            // same range and keeps the items of users.
            for ( Media media_item : media )
                for ( String contactId : ids )
                {
                    if ( contactId.equalsIgnoreCase(media_item.id) )
                    {
                        arrayListMedia.add(media_item);
                        break;
                    }
                }

            return arrayListMedia.toArray(new Media[arrayListMedia.size()]);
        }

        return null;
    }


    /**
     * Text queries take four forms. Contact/id/Id, FirstName or Name. LastDate/id/begin/end, with
     * an optional string resource id. Timeperiod/id/begin/end/EllapsedTime. Any
     * command/id/begin/end/modifier, with an optional resource id, to summarise a dataset
     * collection. Unmatched queries give "?". For example,
     * Messagecount/#Users/AllTime/TotalValue/<id> expands to six parts and sums the Messagecount
     * collection for that range into the plural resource.
     */
    @Override
    protected String processString(Object data)
    {
        String[] dataArray = decodeUri(data);
        if ( dataArray.length == 3 && "Contact".equalsIgnoreCase(dataArray[0]))
        {
            init();

            Contact contact = Database.Contact.getContact(dataArray[1]);
            if ( "Id".equalsIgnoreCase(dataArray[2]) )
                return contact.getId();
            if ( "FirstName".equalsIgnoreCase(dataArray[2]) )
                return contact.getFirstName();
            if ( "Name".equalsIgnoreCase(dataArray[2]) )
                return contact.getName();
        }
        else if ( dataArray.length > 3 && "LastDate".equalsIgnoreCase(dataArray[0]))
        {
            // Formatted only when a positive last date exists, otherwise null; a numeric fifth
            // part replaces R.string.txtString as the resource.
            long date = loadLong("LastDate/"+dataArray[1]+"/"+dataArray[2]+"/"+dataArray[3]);

            int resId = R.string.txtString;

            if ( dataArray.length > 4 && isInteger(dataArray[4]) )
                resId = Integer.parseInt(dataArray[4]);

            if ( date > 0 )
            {
                String dateText = util.getDateString(date, mContext);
                return mContext.getResources().getString(resId, dateText);
            }
            else
                return null;

        }
        else if ( dataArray.length > 4 && "Timeperiod".equalsIgnoreCase(dataArray[0]))
        {

            // Begins at the first message inside the range but ends at the requested end, not at
            // the last message.
            Long BeginDate = loadLong("FirstDate/"+dataArray[1]+"/"+dataArray[2]+"/"+dataArray[3]);
            Long EndDate = Long.valueOf(dataArray[3]);
            if ( "EllapsedTime".equalsIgnoreCase(dataArray[4]) )
                return getTimeperiod(BeginDate, EndDate);
        }
        else if ( dataArray.length > 4 )
        {
            // Summaries read the collection for the first four parts through the loader; resId 0
            // lets each summary choose its default resource.
            DatasetCollection datasetCollection = loadDatasetCollection(dataArray[0]+"/"+dataArray[1]+"/"+dataArray[2]+"/"+dataArray[3]);
            String modifier = dataArray[4];
            int resId = 0;
            if ( dataArray.length > 5 && isInteger(dataArray[5]) )
                resId = Integer.parseInt(dataArray[5]);

            if ( "HighestValue".equalsIgnoreCase(modifier) )
                return getHighestValue(datasetCollection, resId);
            if ( "LongestStreak".equalsIgnoreCase(modifier) )
                return getLongestStreak(datasetCollection, resId);
            if ( "TotalValue".equalsIgnoreCase(modifier) )
                return getTotalValue(datasetCollection, resId);
            if ( "Count".equalsIgnoreCase(modifier) )
                return getCount(datasetCollection, resId);
            if ( "FirstPercentage".equalsIgnoreCase(modifier) )
                return getFirstPercentage(datasetCollection);
            if ( "SpentTime".equalsIgnoreCase(modifier) )
                return getSpentTime(datasetCollection);
        }
        return "?";
    }

    /**
     * Rounds the span to whole days by adding half a day before dividing. A begin at midnight and
     * an end at 23:59:59 the same day gives (86399000 + 43200000) / 86400000 = 1, which picks the
     * single-day text; one more day gives 2 and the from-to text. A span under half a day rounds
     * to 0 and also uses the from-to text.
     */
    private String getTimeperiod(Long begindate, Long enddate)
    {

        int diffDays = (int) ((enddate - begindate + DateTimeConstants.MILLIS_PER_DAY / 2) / DateTimeConstants.MILLIS_PER_DAY);
        String date1 = util.getDateString(begindate, enddate, mContext);
        String date2 = util.getDateString(enddate, begindate, mContext);

        if ( diffDays == 1 )
            return mContext.getResources().getString(R.string.txtSentAndReceivedSingleDay, date1);
        else
            return mContext.getResources().getString(R.string.txtSentAndReceived, date1, date2);
    }

    /**
     * Returns the long label of the entry with the largest data. Ties keep the earliest entry, and
     * if no entry is positive the first one is used. Null or empty datasets give null.
     */
    private String getHighestValue(DatasetCollection datasetCollection, int resId)
    {
        if ( datasetCollection.datasets == null || datasetCollection.datasets.length == 0 )
            return null;
        if ( resId == 0 )
            resId = R.string.txtString;
        int iHighest = 0;
        int HighestValue = 0;

        for ( int i = 0; i < datasetCollection.datasets.length; i++ )
        {
            if ( datasetCollection.datasets[i].data > HighestValue )
            {
                HighestValue = datasetCollection.datasets[i].data;
                iHighest = i;
            }
        }

        return mContext.getResources().getString(resId, datasetCollection.datasets[iHighest].longlabel);
    }

    /**
     * Counts the longest run of consecutive entries with positive data: 1, 2, 0, 3, 4, 5, 0 gives
     * 3. The final max covers a run that reaches the last entry. The count is both the plural
     * quantity and the format argument.
     */
    private String getLongestStreak(DatasetCollection datasetCollection, int resId)
    {
        if ( resId == 0 )
            resId = R.plurals.integer;
        int streak = 0;
        int highest_streak = 0;

        for ( int i = 0; i < datasetCollection.datasets.length; i++ )
        {
            if ( datasetCollection.datasets[i].data > 0 )
                streak++;
            else
            {
                highest_streak = Math.max(highest_streak, streak);
                streak = 0;
            }
        }
        streak = Math.max(highest_streak, streak);
        return mContext.getResources().getQuantityString(resId, streak, streak);
    }

    /**
     * Sum of all data values; null datasets give 0.
     */
    private String getTotalValue(DatasetCollection datasetCollection, int resId)
    {
        if ( resId == 0 )
            resId = R.plurals.integer;
        int total_value = 0;
        if ( datasetCollection.datasets != null )
        {
            for ( int i = 0; i < datasetCollection.datasets.length; i++ )
            {
                total_value += datasetCollection.datasets[i].data;

            }
        }

        return mContext.getResources().getQuantityString(resId, total_value, total_value);
    }

    /**
     * Number of entries regardless of their values; null datasets give 0.
     */
    private String getCount(DatasetCollection datasetCollection, int resId)
    {
        if ( resId == 0 )
            resId = R.plurals.integer;
        int count = 0;
        if ( datasetCollection.datasets != null )
            count = datasetCollection.datasets.length;

        return mContext.getResources().getQuantityString(resId, count, count);
    }

    /**
     * Share of the first entry in the total, as a whole percent rounded down: data 3 and 7 give
     * 300 / 10 = 30%.
     */
    private String getFirstPercentage(DatasetCollection datasetCollection)
    {
        if ( datasetCollection.datasets == null || datasetCollection.datasets.length == 0 )
            return null;

        int total = 0;

        for ( int i = 0; i < datasetCollection.datasets.length; i++ )
        {
            total += datasetCollection.datasets[i].data;

        }

        int value = datasetCollection.datasets[0].data*100/total;

        return String.valueOf(value)+"%";
    }

    /**
     * Time spent writing and reading: 2.0 s per message of yours and 0.25 s per message of the
     * others, as in SpentTimeCard, shown in hours and minutes.
     */
    private String getSpentTime(DatasetCollection datasetCollection)
    {
        // Entries whose id equals Database.YOU are weighted with the sent rate, all others with
        // the received rate. The total is rounded to whole minutes and then split: 5430 s is 90.5
        // min, which rounds to 91 and shows 1 and 31.
        float seconds = 0;
        if ( datasetCollection.datasets != null )
        {
            for ( Dataset dataset : datasetCollection.datasets )
                seconds += dataset.data * (Database.YOU.equals(dataset.id) ? SpentTimeCard.SECONDS_PER_SENT_MESSAGE : SpentTimeCard.SECONDS_PER_RECEIVED_MESSAGE);
        }
        int minutes = Math.round(seconds / 60);
        return mContext.getResources().getString(R.string.txtSpentTime, minutes / 60, minutes % 60);
    }

    /**
     * True for any text Integer.parseInt accepts; null, empty or out-of-range text gives false.
     */
    public static boolean isInteger( String input )
    {
        try
        {
            Integer.parseInt( input );
            return true;
        }
        catch( NumberFormatException e ){
            return false;
        }
    }

    /**
     * Synchronized on this instance like firstTimeStartUp, so the two cannot interleave.
     */
    public synchronized void reopen() {
        mDatabase.Close();
        clearCache();
    }

    /**
     * Opens the database and, when hasGoodDatabase reports true, runs warm-up queries while
     * broadcasting loading progress. It then records the app's version code as FirstVersion and
     * Version and schedules the daily alarm; these last steps run even when the database check
     * fails.
     */
    public synchronized void firstTimeStartUp() {
        mDatabase.Open();
        clearCache();

        if ( mDatabase.hasGoodDatabase() )
        {
            // processString calls init for Contact queries, so this request comes before any
            // broadcast, giving contacts the chance to load before the timed steps.
            loadString("Contact/#Users/Name"); // first load contacts
            // One intent is reused, so its extras accumulate: the first broadcast carries only
            // action 4, the second adds progress 0, and every later one has action 5 with the
            // latest progress.
            Intent intentUpdate = new Intent();
            intentUpdate.setAction("com.drabedex.whatstat.loading");
            intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
            intentUpdate.putExtra("action", 4);
            mContext.sendBroadcast(intentUpdate);

            intentUpdate.putExtra("progress", 0);
            mContext.sendBroadcast(intentUpdate);

            intentUpdate.putExtra("action", 5);
            loadString("Contact/#Users/Name"); // then other stuff
            intentUpdate.putExtra("progress", 15);
            mContext.sendBroadcast(intentUpdate);
            // The plural resource id is embedded in the query as its integer value and is read
            // back by processString as the optional resource part.
            loadString("Messagecount/#Users/AllTime/TotalValue/" + R.plurals.messages); // First Query
            intentUpdate.putExtra("progress", 30);
            mContext.sendBroadcast(intentUpdate);
            loadDatasetCollection("ContactsContactedWith/#Users/AllTime/Top5");
            intentUpdate.putExtra("progress", 45);
            mContext.sendBroadcast(intentUpdate);
            loadString("Timeperiod/#Users/AllTime/EllapsedTime/");
            intentUpdate.putExtra("progress", 60);
            mContext.sendBroadcast(intentUpdate);
            loadDatasetCollection("ContactsContactedWith/#Groups/AllTime/Top5");
            intentUpdate.putExtra("progress", 75);
            mContext.sendBroadcast(intentUpdate);
            loadDatasetCollection("ContactsContactedWith/#Users/AllTime");
            intentUpdate.putExtra("progress", 90);
            mContext.sendBroadcast(intentUpdate);
        }

        // Setting version number
        SharedPreferences settings = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putInt("FirstVersion", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode );
            editor.putInt("Version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode );
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        editor.commit();
        setAlarm();
    }

    public void setAlarm() {
    	DateTime time = new DateTime();
    	// withHourOfDay keeps the current minutes and seconds. At 14:37 the first run is 05:37
    	// tomorrow, at 03:20 it is 05:20 today, and during the 05 hour the start is the current
    	// moment.
    	if ( (new DateTime()).hourOfDay().get() > 5 )
    		time = time.withHourOfDay(5).plusDays(1);
    	else
    		time = time.withHourOfDay(5);

        Intent intent = new Intent(mContext, PreloaderService.class);
        // Request code 0 with no flags yields the same PendingIntent on every call, so setting the
        // alarm again replaces the earlier schedule instead of adding a second one.
        PendingIntent pintent = PendingIntent.getService(mContext, 0, intent, 0);
        AlarmManager alarm = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // Wakes the device and starts PreloaderService once a day from that time.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, time.getMillis(), AlarmManager.INTERVAL_DAY, pintent);
    }

    // ======= PRELOADER  ==============

    public void preload() {
        // For each period, the top entry of the users and groups Top5 lists joins an id set along
        // with #All, #Users and #Groups. The three text queries then run for every id and period,
        // followed by the catch-up contact list. The version code is stored even when the database
        // fails to open.
        if ( mDatabase.Open() ) {

            // %1$s is the id and %2$s the period; the Contact query ignores the period argument,
            // which String.format allows.
            String[] stringQueries = {
                    "Contact/%1$s/Name",
                    "Messagecount/%1$s/%2$s/TotalValue/" + R.plurals.messages,
                    "Timeperiod/%1$s/%2$s/EllapsedTime/",
            };

            String[] timeperiods = { "Yesterday", "LastWeek", "LastMonth", "LastYear", "AllTime"};

            // A set, so a contact that tops several periods is queried once per period rather than
            // once per appearance.
            HashSet<String> ids = new HashSet<String>();

            clearCache();

            for ( String timeperiod : timeperiods ) {
                Log.d("preloader", "Timeperiod: " + timeperiod);

                DatasetCollection datasetCollection = loadDatasetCollection("ContactsContactedWith/#Users/"+timeperiod+"/Top5");

                // Only the first entry of each Top5 list is kept.
                if ( datasetCollection.datasets.length > 0 && datasetCollection.datasets[0] != null)
                    ids.add(datasetCollection.datasets[0].id);

                datasetCollection = loadDatasetCollection("ContactsContactedWith/#Groups/"+timeperiod+"/Top5");

                if ( datasetCollection.datasets.length > 0 && datasetCollection.datasets[0] != null )
                    ids.add(datasetCollection.datasets[0].id);

            }

            ids.add("#All");
            ids.add("#Users");
            ids.add("#Groups");

            for ( String timeperiod : timeperiods ) {
                Log.d("preloader", "Timeperiod: " + timeperiod);
                for ( String id : ids) {

                    Log.d("preloader", "Id: " + id);

                    for ( String string : stringQueries )
                        loadString(String.format(string, id, timeperiod));
                }
            }

            loadContactArray("CatchUpContact/#All");

        }

        // Setting version number
        SharedPreferences settings = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putInt("Version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode );
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        editor.commit();
    }



    /**
     * Broader than preload: it takes every id from each Top5 list and also runs the dataset
     * queries. The per-day, week, month and year queries are fixed to AllTime, whatever the
     * current period.
     */
    public void preloadOld() {
        if ( mDatabase.Open() ) {

            String[] datasetCollectionQueries = {
                    "Messagecount/%1$s/%2$s",
                    "MessagecountPerDay/%1$s/AllTime",
                    "MessagecountPerWeek/%1$s/AllTime",
                    "MessagecountPerMonth/%1$s/AllTime",
                    "MessagecountPerYear/%1$s/AllTime",
                    "GroupMessagecountPerDay/%1$s/AllTime",
                    "GroupMessagecountPerWeek/%1$s/AllTime",
                    "GroupMessagecountPerMonth/%1$s/AllTime",
                    "GroupMessagecountPerYear/%1$s/AllTime",
                    "MessagecountPerWeekdayCumulative/%1$s/%2$s",
                    "MessagecountPerHourCumulative/%1$s/%2$s",
                    "StartConversationcount/%1$s/%2$s/SortByData",
            };

            String[] stringQueries = {
                    "Contact/%1$s/Name",
                    "Messagecount/%1$s/%2$s/TotalValue/" + R.plurals.messages,
                    "Timeperiod/%1$s/%2$s/EllapsedTime/",
            };

            String[] timeperiods = { "Yesterday", "LastWeek", "LastMonth", "LastYear", "AllTime"};

            HashSet<String> ids = new HashSet<String>();

            clearCache();

            for ( String timeperiod : timeperiods ) {
                Log.d("preloader", "Timeperiod: " + timeperiod);

                DatasetCollection datasetCollection = loadDatasetCollection("ContactsContactedWith/#Users/"+timeperiod+"/Top5");

                // All Top5 ids join the set here, not just the first.
                for ( int i = 0; i < datasetCollection.datasets.length; i++ )
                    ids.add(datasetCollection.datasets[i].id);

                datasetCollection = loadDatasetCollection("ContactsContactedWith/#Groups/"+timeperiod+"/Top5");

                for ( int i = 0; i < datasetCollection.datasets.length; i++ )
                    ids.add(datasetCollection.datasets[i].id);
            }

            ids.add("#All");
            ids.add("#Users");
            ids.add("#Groups");

            for ( String timeperiod : timeperiods ) {
                Log.d("preloader", "Timeperiod: " + timeperiod);
                for ( String id : ids) {

                    Log.d("preloader", "Id: " + id);
                    for ( String string : datasetCollectionQueries )
                        loadDatasetCollection(String.format(string, id, timeperiod));

                    for ( String string : stringQueries )
                        loadString(String.format(string, id, timeperiod));
                }
            }

            loadContactArray("CatchUpContact/#All");
        }

        // Setting version number
        SharedPreferences settings = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putInt("Version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode );
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        editor.commit();
    }
}
