/*
 * Defines the phonenumbers table: an integer _id key plus country code, phone number, phone type
 * and number type, all four of them NOT NULL text. onCreate creates the table. onUpgrade leaves it
 * as it is for every version pair, so a schema change here reaches only databases created afresh.
 */
package com.bt.voiceapps.dolby.database.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class PhoneNumbersTable {

    public static class PhoneNumbersColumns implements BaseColumns {

        public static final String COUNTRY_CODE = "country_code";

        public static final String PHONE_NUMBER = "phone_number";

        public static final String PHONE_TYPE = "phone_type";

        public static final String NUMBER_TYPE = "number_type";
    }

    public static final String TABLE_NAME = "phonenumbers";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + PhoneNumbersColumns._ID + " INTEGER PRIMARY KEY, "
                + PhoneNumbersColumns.COUNTRY_CODE + " TEXT NOT NULL, "
                + PhoneNumbersColumns.PHONE_NUMBER + " TEXT NOT NULL, "
                + PhoneNumbersColumns.PHONE_TYPE + " TEXT NOT NULL, "
                + PhoneNumbersColumns.NUMBER_TYPE + " TEXT NOT NULL"
                + ");");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
