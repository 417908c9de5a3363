package com.milerel.kclientlibv40;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import cds.CDS.ePickingLite.KClientDlg;
import cds.CDS.ePickingLite.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands incoming push messages to the main form through the single slot
 * CDadosCarregados.pushMessage. Messages that arrive before the main form exists go into
 * LostPushNotifications.KDB instead.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    //*********************************************************************************
    //onMessageReceived                                                     MyFcmListenerService
    //*********************************************************************************
    @Override
    public void onMessageReceived(RemoteMessage message) {

        //If main form hasn't been initialized yet then store the message and exit
        if (CDadosCarregados.mainForm == null) {
            // The stored copy is read back with loadLostMessage and removed with removeLostMessage
            // or clearLostMessages.
            storeLostMessage(getApplicationContext(), message);
            return;
        }

        //Wait until CDadosCarregados.pushMessage is free
        while (CDadosCarregados.pushMessage != null) {
            // Only one message can wait in the slot, so this thread polls every 250 ms and stays
            // here until the receiving side sets the slot back to null.
            CUtil.Sleep(250);
        }

        //Deliver message to main form and exit
        CDadosCarregados.pushMessage = message;
        // The slot is filled before ready is set, so code that sees ready also finds the message.
        CDadosCarregados.ready = true;
        Intent intent = new Intent("GCM_Message_Received");
        // The action name "GCM_Message_Received" is what ties this intent to its receiver, so both
        // sides must use the same string.
        LocalBroadcastManager.getInstance(CDadosCarregados.mainForm).sendBroadcast(intent);
    }

    //*********************************************************************************
    //escapeSql                                                             MyFcmListenerService
    //*********************************************************************************
    //Doubles single quotes so a value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        if (value == null)
            return null;

        // Example: O'Brien becomes O''Brien. A null stays null and is concatenated into the SQL as
        // the text null.
        return value.replace("'", "''");
    }

    //*********************************************************************************
    //storeLostMessage                                                      MyFcmListenerService
    //*********************************************************************************
    //This procedure stores messages arriving too early to be handled into a database
    public static void storeLostMessage(Context context, RemoteMessage message) {
        // The other lost-message methods build their path from this field, so it is set here from
        // the app's files directory.
        CDadosCarregados.dataDirectory = context.getFilesDir().getPath();

        // Every method here builds this same path. Changing it in only one place splits the stored
        // messages across two files.
        String kdbName = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\LostPushNotifications.KDB");

        Database lostDB = new Database();

        // If the database can't be opened, the message is not stored and nothing is reported.
        if (!lostDB.open(kdbName, "", 1000, false, false)) {
            return;
        }

        //Get a Database Cursor
        DbCursor Dbc = new DbCursor(lostDB);

        //Create the LostMessages table
        Dbc.execute("Create Table LostMessages(MessageID TEXT, Sender TEXT, Content TEXT, Date TEXT, Time TEXT)");

        //Prepare to insert record
        String messageId = message.getMessageId();

        if (messageId == null)
            messageId = "";

        // A missing or empty ID is replaced by a generated one, so every row has a key that
        // removeLostMessage and loadLostMessage can address.
        if (messageId.equals(""))
            messageId = CUtil.LongToString(CUtil.generateUniqueId());

        StringHolder currentDate = new StringHolder("");
        StringHolder currentTime = new StringHolder("");

        CUtil.getCurrentDateTime(currentDate, currentTime);

        // The whole message is written to a Parcel and Base64 encoded so loadLostMessage can
        // rebuild it with RemoteMessage.CREATOR. Base64 text holds no single quote, so it goes
        // into the SQL without escaping.
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        // Flag 0 is Base64.DEFAULT, which wraps lines. loadLostMessage decodes with the same flag.
        String encodedData = Base64.encodeToString(bytes, Base64.DEFAULT);

        //Before inserting record, ensure no existing record has same MessageID
        Dbc.execute("Delete From LostMessages Where MessageID='" + escapeSql(messageId) + "'");

        // Together with the delete just before it, this keeps at most one row per MessageID. A
        // repeated ID replaces the older row.
        Dbc.execute("Insert Into LostMessages(MessageID, Sender, Content, Date, Time) Values('" +
                escapeSql(messageId) + "', '" + escapeSql(message.getFrom()) + "', '" + encodedData +
                "', '" + currentDate.value + "', '" + currentTime.value + "')");

        //Close database cursor
        Dbc.close();

        //Close database
        lostDB.close();
    }

    //*********************************************************************************
    //showNotification                                                      MyFcmListenerService
    //*********************************************************************************
    public static void showNotification(Context context, RemoteMessage message) {
        // Returns without notifying when there is no message or when getNotification() gives null.
        // Every later step calls getNotification() again.
        if (message == null)
            return;

        if (message.getNotification() == null)
            return;

        //Ringtone
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Set up the notification object
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher_k)
                .setContentTitle("")
                .setContentText("");

        //If given, set the notification title and text
        String smallIcon = message.getNotification().getTitle();

        // The builder starts with the launcher icon and empty strings, so any value here that is
        // null keeps those defaults. The local smallIcon holds three different values in turn, and
        // only the third is looked up as a drawable name.
        if (smallIcon != null)
            builder.setContentTitle(smallIcon);

        smallIcon = message.getNotification().getBody();

        if (smallIcon != null)
            builder.setContentText(smallIcon);

        //If applicable, select a custom small icon
        smallIcon = message.getNotification().getIcon();

        if (smallIcon != null) {
            try {
                int id = context.getResources().getIdentifier(smallIcon,
                        "drawable", context.getPackageName());

                // getIdentifier returns 0 for an unknown name, so a bad name keeps the default
                // icon.
                if (id > 0)
                    builder.setSmallIcon(id);
            }
            catch (Exception e) {
            }
        }

        //If applicable, set the notification sound
        if (message.getNotification().getSound() != null) {
            // Only the presence of this value matters. The sound set is always the device's
            // default notification sound.
            builder.setSound(uri);
        }

        //If applicable, attach an intent that opens KClientDlg
        if (message.getNotification().getClickAction() != null) {
            // Any exception here is swallowed, and the notification is still posted without the
            // intent.
            try {
                builder.setAutoCancel(true);

                PendingIntent pending = PendingIntent.getActivity(context,
                        0, new Intent(context, KClientDlg.class), PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pending);
            }
            catch (Exception e) {
            }
        }

        //Notify
        ((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).notify(message.getNotification().getTag(), 0, builder.build());
    }

    //*********************************************************************************
    //clearLostMessages                                                     MyFcmListenerService
    //*********************************************************************************
    //This procedure deletes all messages from the lost message database
    public static void clearLostMessages() {
        // Relies on dataDirectory already being set, normally by storeLostMessage. The file check
        // returns before opening when nothing was ever stored.
        String kdbName = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\LostPushNotifications.KDB");

        if (!CUtil.FileExists(kdbName)) //Return if database does not exist
            return;

        Database lostDB = new Database();

        if (!lostDB.open(kdbName, "", 1000, false, false)) {
            return;
        }

        //Get a Database Cursor
        DbCursor Dbc = new DbCursor(lostDB);

        //Delete all messages from LostMessages table
        Dbc.execute("Delete From LostMessages");

        //Close database cursor
        Dbc.close();

        //Close database
        lostDB.close();
    }

    //*********************************************************************************
    //removeLostMessage                                                     MyFcmListenerService
    //*********************************************************************************
    //This procedure deletes a single message from the lost message database
    public static void removeLostMessage(String messageId) {
        // An empty messageId removes the oldest row by RowID, the same row loadLostMessage returns
        // for an empty ID, so a load and a remove can be paired. messageId must not be null.
        String kdbName = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\LostPushNotifications.KDB");

        if (!CUtil.FileExists(kdbName)) //Return if database does not exist
            return;

        Database lostDB = new Database();

        if (!lostDB.open(kdbName, "", 1000, false, false)) {
            return;
        }

        //Get a Database Cursor
        DbCursor Dbc = new DbCursor(lostDB);

        if (messageId.length() == 0) {
            //Get the oldest message in the LostMessages table and delete it
            if (Dbc.execute("Select RowID From LostMessages Order By RowID Limit 1")) {
                Dbc.moveFirst();

                if (!Dbc.isEof()) {
                    // RowID is numeric, so it goes into the SQL unquoted.
                    Dbc.execute("Delete From LostMessages Where RowID=" + Dbc.getString(0));
                }
            }
        } else {
            //Delete specified message from LostMessages table
            Dbc.execute("Delete From LostMessages Where MessageID='" + escapeSql(messageId) + "'");
        }

        //Close database cursor
        Dbc.close();

        //Close database
        lostDB.close();
    }

    //*********************************************************************************
    //loadLostMessage                                                       MyFcmListenerService
    //*********************************************************************************
    //This procedure loads a saved message from the lost message database
    public static RemoteMessage loadLostMessage(String messageId, StringHolder sender, StringHolder date, StringHolder time) {
        // Returns null when the file is missing, can't be opened, has no matching row, or holds
        // empty or undecodable content.
        String kdbName = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\LostPushNotifications.KDB");

        if (!CUtil.FileExists(kdbName)) //Return if database does not exist
            return null;

        Database lostDB = new Database();

        if (!lostDB.open(kdbName, "", 1000, false, false)) {
            return null;
        }

        //Get a Database Cursor
        DbCursor Dbc = new DbCursor(lostDB);

        //Load the sender, date, time and content of the lost message into variables
        if (messageId.length() == 0) {
            //Get oldest message if no message is specified
            if (!Dbc.execute("Select MessageID, Sender, Content, Date, Time From LostMessages Order By RowID Limit 1")) {
                //Close database
                lostDB.close();

                return null;
            }
        } else {
            //Get specified message
            if (!Dbc.execute("Select MessageID, Sender, Content, Date, Time From LostMessages Where MessageID='" + escapeSql(messageId) + "'")) {
                //Close database
                lostDB.close();

                return null;
            }
        }

        Dbc.moveFirst();

        if (Dbc.isEof()) {
            //Close database
            lostDB.close();

            //Close database cursor
            Dbc.close();

            return null;
        }

        // The column indexes follow the Select list: 1 is Sender, 3 is Date and 4 is Time. These
        // outputs are filled even when decoding below fails and null is returned.
        sender.value = Dbc.getString(1);
        date.value = Dbc.getString(3);
        time.value = Dbc.getString(4);

        //Create the message object
        RemoteMessage message;

        try {
            String encodedData = Dbc.getString(2);

            if (encodedData.equals(""))
                message = null;
            else {
                byte[] bytes = Base64.decode(encodedData, Base64.DEFAULT);

                if (bytes == null || bytes.length <= 0)
                    message = null;
                else {
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes, 0, bytes.length);
                    // unmarshall leaves the read position at the end of the data, so without this
                    // rewind createFromParcel would start reading from the end.
                    parcel.setDataPosition(0); // This is extremely important!

                    message = RemoteMessage.CREATOR.createFromParcel(parcel);

                    try { parcel.recycle(); } catch (Exception excp) {}
                }
            }
        }
        catch (Exception e) {
            message = null;
        }

        //Close database cursor
        Dbc.close();

        //Close database
        lostDB.close();

        return message;
    }

    //*********************************************************************************
    //loadLostMessageIds                                                    MyFcmListenerService
    //*********************************************************************************
    //This procedure loads the message ids of all saved messages from the lost message
    //database into a string and returns the number of messages and the list of message ids
    public static int loadLostMessageIds(StringHolder ids, String idDelimiter) {
        // Cleared first so that every early return leaves an empty list with a count of 0.
        ids.value = "";

        String kdbName = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\LostPushNotifications.KDB");

        if (!CUtil.FileExists(kdbName)) //Return if database does not exist
            return 0;

        Database lostDB = new Database();

        if (!lostDB.open(kdbName, "", 1000, false, false)) {
            return 0;
        }

        //Get a Database Cursor
        DbCursor Dbc = new DbCursor(lostDB);

        //Load the message ids of all saved messages into the ids string
        if (!Dbc.execute("Select MessageID From LostMessages Order By RowID")) {
            //Close database
            lostDB.close();

            return 0;
        }

        Dbc.moveFirst();

        int count = 0;

        while (!Dbc.isEof()) {
            if (count > 0)
                ids.value += idDelimiter;

            // IDs come out oldest first. Example: IDs A and B with delimiter "|" give "A|B" and a
            // count of 2. An ID that contains the delimiter can't be told apart afterwards.
            ids.value += Dbc.getString(0);
            count++;

            Dbc.moveNext();
        }

        //Close database cursor
        Dbc.close();

        //Close database
        lostDB.close();

        return count;
    }
}
