/*
 * Keeps reminders in the system calendar under a local calendar owned by the app.
 * obtainCalendarAccountID finds that calendar by account name or creates it, addCalendarEvent
 * inserts an event and its alert into it and saves the event id in SpUtil under the caller's key,
 * deleteCalendarEvent removes an event by id, and queryAccountEvent lists the calendar's events.
 * Each method first checks that both read and write calendar permissions are granted. Failures
 * come back as -1 or null, and a missing permission is -2 where an int is returned.
 */
package com.velnodor.suregna.calendar;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.velnodor.suregna.framework.utils.SpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Reminders in the system calendar, kept in a local account of the app's own.
 */
public class CalendarProviderManager {

    /**
     * Used as account name, calendar name, display name and owner, and as the lookup key; changing
     * it makes the existing calendar unfindable, so a new one is created.
     */
    private static final String ACCOUNT_NAME = "suregna";

    /**
     * Id of the app's calendar, created when missing; -1 when there is none and none can be made.
     */
    public static long obtainCalendarAccountID(Context context) {
        if (!hasPermission(context)) {
            return -1;
        }
        // Only the account name is matched, and the first matching row's id wins;
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, CalendarContract.Calendars.ACCOUNT_NAME + " = ?",
                new String[]{ACCOUNT_NAME}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            // A failed lookup returns -1 at once and does not try to create a calendar.
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        // A local account type gives a device-only calendar that no server syncs.
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The provider only accepts a new calendar from a sync adapter, so the insert URI carries
        // CALLER_IS_SYNCADAPTER along with the account name and type.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        try {
            Uri result = context.getContentResolver().insert(uri, values);
            // The new row's id is the last segment of the returned content URI; a URI ending in 7
            // gives 7.
            return result == null ? -1 : Long.parseLong(result.getLastPathSegment());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Events of the calendar calID, or null when they cannot be read.
     */
    public static List<CalendarEvent> queryAccountEvent(Context context, long calID) {
        // A negative calID, such as the -1 from a failed obtainCalendarAccountID, gives null
        // without a query.
        if (!hasPermission(context) || calID < 0) {
            return null;
        }
        String[] projection = {CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.RRULE};
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection,
                CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{String.valueOf(calID)}, null)) {
            if (cursor == null) {
                return null;
            }
            List<CalendarEvent> events = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Column indexes 0 to 5 follow the projection order; advanceTime is set to 0
                // because reminders are not read here.
                events.add(new CalendarEvent(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getLong(4), 0, cursor.getString(5)));
            }
            // An empty list means a calendar with no events, while null means the events could not
            // be read.
            return events;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds the event with its reminder and stores the new event id under spKey.
     *
     * @return 0 added, -1 failed, -2 calendar permission missing
     */
    public static int addCalendarEvent(Context context, CalendarEvent event, String spKey) {
        if (!hasPermission(context)) {
            return -2;
        }
        // Finds or creates the app calendar; any failure there is reported as -1, not -2.
        long calID = obtainCalendarAccountID(context);
        if (calID < 0) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calID);
        values.put(CalendarContract.Events.TITLE, event.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
        values.put(CalendarContract.Events.EVENT_LOCATION, event.getEventLocation());
        values.put(CalendarContract.Events.DTSTART, event.getStart());
        values.put(CalendarContract.Events.DTEND, event.getEnd());
        // The provider requires an event time zone on insert; the device's current zone is used.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        // Without a rule the event happens once; with one, the provider repeats it by that rule.
        if (event.getRRule() != null) {
            values.put(CalendarContract.Events.RRULE, event.getRRule());
        }
        try {
            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri == null) {
                return -1;
            }
            long eventId = Long.parseLong(uri.getLastPathSegment());
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            // Minutes before the start when the alert fires; for example, advanceTime 30 alerts 30
            // minutes before DTSTART.
            reminder.put(CalendarContract.Reminders.MINUTES, event.getAdvanceTime());
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            // An exception from here on returns -1, even though the event row has already been
            // inserted and stays.
            context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            // The id is saved only after both inserts, so the caller can later pass it to
            // deleteCalendarEvent.
            SpUtil.putString(spKey, String.valueOf(eventId));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @return the number of events deleted, -2 without permission
     */
    public static int deleteCalendarEvent(Context context, long id) {
        if (!hasPermission(context)) {
            return -2;
        }
        try {
            Uri uri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, String.valueOf(id));
            // The row count deleted: 1 when the event existed, 0 for an unknown id.
            return context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            // Any provider error is -1, apart from the -2 for missing permission.
            return -1;
        }
    }

    private static boolean hasPermission(Context context) {
        // Both permissions are needed, so either one missing blocks every method.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }
}
