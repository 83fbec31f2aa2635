package com.elsalix.main;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for the device's media store (authority "media") as an app that targets SDK 25 sees it: an
 * image is kept with the file path (_data) and type its caller gives, found by its id or by a selection,
 * and deleted. Robolectric's own fake refuses any _data ("Mutation of _data is not allowed"), as the
 * device does only for apps that target SDK 29 or later. The driver registers it.
 */
public class MediaStoreStandIn extends ContentProvider
{
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	/** A uri that ends in an id names that image alone. */
	private static boolean one(Uri uri)
	{
		return uri.getLastPathSegment().matches("\\d+");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
	{
		return db.query("images", projection, one(uri) ? "_id=?" : selection, one(uri) ? new String[]{uri.getLastPathSegment()} : args, null, null, order);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return db.delete("images", one(uri) ? "_id=?" : selection, one(uri) ? new String[]{uri.getLastPathSegment()} : args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri)
	{
		return "image/jpeg";
	}
}
