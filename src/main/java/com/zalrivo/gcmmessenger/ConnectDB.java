/*
 * Keeps the messenger's local data in one SQLite database. It holds a message log filtered by
 * sender gcm_id, a verify table of seen (gcm_id, email, mob) triples, and two contact tables,
 * image and listusers, which have the same six columns including a picture blob. Each method gets
 * the database through getWritableDatabase, stores it in the shared db field, and then runs a
 * query or write. Contact writes first look up the gcm_id and use the result to choose between
 * insert and update or skip. Yes/no checks return the strings "yes" and "no" rather than booleans.
 */
package com.zalrivo.gcmmessenger;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ConnectDB extends SQLiteOpenHelper{

	public static final String DATABASE_NAME="gcm.db";
	public static final int DATABASE_VERSION=1;
	public static final String TABLE_NAME="data";
	public static final String COLUMN_ID="id";
	public static final String COLUMN_NAME="name";
	public static final String COLUMN_MESS="message";
	public static final String COLUMN_IMEI="imei";
	public static final String COLUMN_EMAIL="email";
	public static final String COLUMN_GCM_ID="gcm_id";
	public static final String COLUMN_TYPE="type";
	public static final String COLUMN_TIME="time";

	/**
	 * Schema for the message log. The autoincrement id gives each row a rising key, which notires
	 * uses to find a sender's newest row. Every other column is NOT NULL, so a row with a null
	 * value in any of them is not stored.
	 */
	public static final String create="create table data" +
			"(" + COLUMN_ID + " INTEGER PRIMARY KEY autoincrement," +
			COLUMN_IMEI+" text not null," +
			COLUMN_GCM_ID+" text not null," +
			COLUMN_EMAIL+" text not null," +
			COLUMN_NAME+" text not null," +
			COLUMN_MESS+" text not null," +
			COLUMN_TYPE+" text not null," +
			COLUMN_TIME+" text not null);";
	
	/**
	 * Has no key or unique constraint, so the table itself does not stop the same triple from
	 * being stored more than once; getverify only checks whether a matching row exists.
	 */
	public static final String createVerify="create table verify (gcm_id text not null,email text not null,mob text not null)";
	
	public ConnectDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when gcm.db does not exist yet, creating all four tables at once. The image
		// and listusers tables share one column layout, so the same row-to-map code reads either
		// of them.
		db.execSQL(create);
		db.execSQL(createVerify);
		db.execSQL("create table image "+
				"(name text,"+
				"email_id text,"+
				"gcm_id text,"+
				"imei text,"+
				"mob text,"+
				"image blob)");
		db.execSQL("create table listusers "+
				"(name text,"+
				"email_id text,"+
				"gcm_id text,"+
				"imei text,"+
				"mob text,"+
				"image blob)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs when DATABASE_VERSION is higher than the stored version. It drops all four tables,
		// losing stored messages and contacts, then rebuilds them through onCreate. Any schema
		// change needs this version raised, because onCreate does not run again on an existing
		// file.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS verify");
		db.execSQL("DROP TABLE IF EXISTS image");
		db.execSQL("DROP TABLE IF EXISTS listusers");
		onCreate(db);
	}
	
	/**
	 * Shared handle that each method overwrites with its own getWritableDatabase result.
	 */
	SQLiteDatabase db;
	@SuppressLint("SimpleDateFormat")
	public String insert(String imei,String gcm_id,String email,String name,String message,String type)
	{
		db=getWritableDatabase();
		
		// Fields are zero-padded and run from year down to seconds, so the text values compare in
		// time order; the time is taken in the device's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = sdf.format(Calendar.getInstance().getTime());
		ContentValues cv=new ContentValues();
		cv.put(COLUMN_IMEI, imei);
		cv.put(COLUMN_GCM_ID, gcm_id);
		cv.put(COLUMN_EMAIL, email);
		cv.put(COLUMN_NAME, name);
		cv.put(COLUMN_MESS, message);
		cv.put(COLUMN_TYPE, type);
		cv.put(COLUMN_TIME, formattedDate);
		db.insert(TABLE_NAME, null, cv);
		db.close();
		return "success";
	}
	
	/**
	 * Shared by getmessages, gettypes and gettimes. Each call assigns a new array sized to its
	 * cursor, so arrays handed out earlier are not overwritten. No matching rows gives a length-0
	 * array, not null.
	 */
	String[] results=new String[]{};
	public String[] getmessages(String gcm_id)
	{
		db=getWritableDatabase();
		Cursor c=db.query(TABLE_NAME, new String[]{COLUMN_MESS}, COLUMN_GCM_ID+"=?", new String[]{gcm_id}, null, null, null, null);
		results=new String[c.getCount()];
		if(c.getCount()>0)
		{
		c.moveToFirst();
		// One pass per row, moving the cursor forward after each read; for example, 3 rows fill
		// indexes 0, 1 and 2.
		for(int i=0;i<c.getCount();i++)
		{
			results[i]=c.getString(c.getColumnIndex(COLUMN_MESS));
			c.moveToNext();
		}
		}
		c.close();
		return results;
	}
	
	/**
	 * Uses the same gcm_id filter as getmessages and gettimes. Callers that pair messages[i],
	 * types[i] and times[i] rely on each query returning rows in the same order.
	 */
	public String[] gettypes(String gcm_id)
	{
		db=getWritableDatabase();
		Cursor c=db.query(TABLE_NAME, new String[]{COLUMN_TYPE}, COLUMN_GCM_ID+"=?", new String[]{gcm_id}, null, null, null, null);
		results=new String[c.getCount()];
		if(c.getCount()>0)
		{
		c.moveToFirst();
		for(int i=0;i<c.getCount();i++)
		{
			results[i]=c.getString(c.getColumnIndex(COLUMN_TYPE));
			c.moveToNext();
		}
		}
		c.close();
		return results;
	}
	
	public String[] gettimes(String gcm_id)
	{
		db=getWritableDatabase();
		Cursor c=db.query(TABLE_NAME, new String[]{COLUMN_TIME}, COLUMN_GCM_ID+"=?", new String[]{gcm_id}, null, null, null, null);
		results=new String[c.getCount()];
		if(c.getCount()>0)
		{
		c.moveToFirst();
		for(int i=0;i<c.getCount();i++)
		{
			results[i]=c.getString(c.getColumnIndex(COLUMN_TIME));
			c.moveToNext();
		}
		}
		c.close();
		return results;
	}
	HashMap<String,String> list;
	ArrayList<HashMap<String,String>> alist;
	/**
	 * Builds one map per sender for a conversation list, taken from that sender's latest logged
	 * row.
	 */
	public ArrayList<HashMap<String,String>> notires()
	{
		alist=new ArrayList<HashMap<String,String>>();
		db=getWritableDatabase();
		// GROUP BY gcm_id collapses the log to one row per sender. In an aggregate with max(),
		// SQLite takes the bare columns from the row that holds the maximum, so message, name and
		// the other fields come from the newest row. For example, with rows 4 and 9 for one
		// sender, the message comes from row 9. Sorting on id descending puts the most recently
		// active sender first.
		Cursor c=db.query(TABLE_NAME, new String[]{COLUMN_MESS,COLUMN_NAME,COLUMN_EMAIL,COLUMN_GCM_ID,COLUMN_IMEI,"max("+COLUMN_ID+")"}, null, null, COLUMN_GCM_ID, null, COLUMN_ID+" DESC", null);
		if(c.getCount()>0)
		{
			c.moveToFirst();
			for(int i=0;i<c.getCount();i++)
			{
				list=new HashMap<String,String>();
				list.put("gcm_id", c.getString(c.getColumnIndex(COLUMN_GCM_ID)));
				list.put("imei", c.getString(c.getColumnIndex(COLUMN_IMEI)));
				list.put("name", c.getString(c.getColumnIndex(COLUMN_NAME)));
				// The email is stored under "email_id", the same key the contact-table maps use.
				list.put("email_id", c.getString(c.getColumnIndex(COLUMN_EMAIL)));
				list.put("message", c.getString(c.getColumnIndex(COLUMN_MESS)));
				alist.add(list);
				c.moveToNext();
			}
		}
		c.close();
		return alist;
	}
	
	public void delete(String gcm)
	{
		db=getWritableDatabase();
		// Removes every logged message with this sender, which is the whole conversation.
		db.delete(TABLE_NAME, COLUMN_GCM_ID+"=?",new String[]{gcm});
		db.close();
	}
	
	public String getverify(String gcm_id,String email,String mob)
	{
		db=getWritableDatabase();
		// All three values must match. The same gcm_id with a different email or mob counts as not
		// verified.
		Cursor c=db.query("verify", new String[]{"gcm_id"}, "gcm_id=? and email=? and mob=?"
				, new String[]{gcm_id,email,mob},null, null, null);
	
		if(c.getCount()>0)
		{
			c.close();
			return "yes";
		}
		else
		{
			c.close();
			return "no";
		}
	}
	
	public String insertverify(String gcm_id,String email,String mob)
	{
		db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("gcm_id", gcm_id);
		cv.put("email", email);
		cv.put("mob", mob);
		db.insert("verify", null, cv);
		return "success";
	}
	
	/**
	 * Upserts one contact row in the image table, keyed by gcm_id.
	 */
	public void insertimage(String name,String email_id,String gcm_id,String imei,String mob,byte[] imgs)
	{
		db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("name", name);
		cv.put("email_id", email_id);
		cv.put("imei", imei);
		cv.put("mob", mob);
		cv.put("image", imgs);
		Cursor c=db.query("image", new String[]{"gcm_id"}, "gcm_id=?", new String[]{gcm_id}, null, null, null);
		if(c.getCount()>0)
		{
			db.update("image", cv, "gcm_id=?", new String[]{gcm_id});
		}
		else
		{
			// gcm_id is added only when inserting. The update branch finds the row by gcm_id in
			// its where clause, so the key stays unchanged.
			cv.put("gcm_id", gcm_id);
			db.insert("image", null, cv);
		}
		c.close();
	}
	
	/**
	 * Returns null when no row matches or when the stored image is null. If several rows match,
	 * only the first is read.
	 */
	public byte[] getimage(String gcm_id)
	{
		byte[] blob=null;
		db=getWritableDatabase();
		Cursor c=db.query("image", new String[]{"image"}, "gcm_id=?", new String[]{gcm_id}, null, null, null);
		if(c.getCount()>0)
		{
			c.moveToFirst();
			blob=c.getBlob(c.getColumnIndex("image"));
		}
		c.close();
		return blob;
	}
	
	/**
	 * Returns null rather than an empty list when the image table has no rows, so callers must
	 * check for null before iterating.
	 */
	public ArrayList<HashMap<String,Object>> getallusers()
	{
		ArrayList<HashMap<String,Object>> users=new ArrayList<HashMap<String, Object>>();
		db=getWritableDatabase();
		Cursor c=db.query("image", new String[]{"name","email_id","gcm_id","imei","mob","image"}, null, null, null, null, null);
		if(c.getCount()>0)
		{
			c.moveToFirst();
			for(int i=0;i<c.getCount();i++)
			{
				HashMap<String,Object> husers=new HashMap<String, Object>();
				husers.put("name",c.getString(c.getColumnIndex("name")));
				husers.put("email_id", c.getString(c.getColumnIndex("email_id")));
				husers.put("gcm_id", c.getString(c.getColumnIndex("gcm_id")));
				husers.put("imei", c.getString(c.getColumnIndex("imei")));
				husers.put("mob", c.getString(c.getColumnIndex("mob")));
				// The blob can be null for contacts inserted without a picture.
				husers.put("image", c.getBlob(c.getColumnIndex("image")));
				users.add(husers);
				c.moveToNext();
			}
			c.close();
			return users;
		}
		else
		{
			c.close();
			return null;
		}
		
	}
	
	/**
	 * Runs the same existence query on the image table as checkuser.
	 */
	public String getuser(String gcm_id)
	{
		db=getWritableDatabase();
		Cursor c=db.query("image", new String[]{"gcm_id"},"gcm_id=?",new String[]{gcm_id},null,null,null);
		if(c.getCount()>0)
		{
			c.close();
			return "yes";
		}
		else
		{
			c.close();
			return "no";
		}
	}
	
	public void deleteallusers()
	{
		db=getWritableDatabase();
		// A null where clause deletes every row of the image table only; listusers and the message
		// log are untouched.
		db.delete("image", null, null);
	}
	
	public String checkuser(String gcm_id)
	{
		db=getWritableDatabase();
		Cursor c=db.query("image", new String[]{"gcm_id"}, "gcm_id=?", new String[]{gcm_id}, null, null, null);
		if(c.getCount()>0)
		{
			c.close();
			return "yes";
		}
		else
		{
			c.close();
			return "no";
		}
	}
	
	/**
	 * Same mapping as getallusers but reads listusers; it also returns null when the table is
	 * empty.
	 */
	public ArrayList<HashMap<String,Object>> getuserslist()
	{
		ArrayList<HashMap<String,Object>> auser=new ArrayList<HashMap<String,Object>>();
		db=getWritableDatabase();
		Cursor c=db.query("listusers", new String[]{"name","email_id","gcm_id","imei","mob","image"},
				null, null, null, null, null);
		if(c.getCount()>0)
		{
			c.moveToFirst();
			for(int i=0;i<c.getCount();i++)
			{
				HashMap<String,Object> hm=new HashMap<String, Object>();
				hm.put("name", c.getString(c.getColumnIndex("name")));
				hm.put("email_id", c.getString(c.getColumnIndex("email_id")));
				hm.put("gcm_id", c.getString(c.getColumnIndex("gcm_id")));
				hm.put("imei", c.getString(c.getColumnIndex("imei")));
				hm.put("mob", c.getString(c.getColumnIndex("mob")));
				hm.put("image", c.getBlob(c.getColumnIndex("image")));
				auser.add(hm);
				c.moveToNext();
			}
			c.close();
			return auser;
		}else{
			c.close();
			return null;
		}
	}
	
	/**
	 * Insert-only. If a row with this gcm_id already exists, it is left as it is, even when the
	 * new fields differ.
	 */
	public void insertadmin(String name,String email,String gcm_id,String imei,String mob,byte[] image)
	{
		db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("name",name);
		cv.put("email_id",email);
		cv.put("gcm_id",gcm_id);
		cv.put("imei", imei);
		cv.put("mob", mob);
		cv.put("image",image);
		Cursor c=db.query("listusers", new String[]{"gcm_id"},"gcm_id=?", new String[]{gcm_id}, null, null, null);
		if(c.getCount()<=0)
		{
			db.insert("listusers", null,cv);
		}
		c.close();
		
	}
	
	/**
	 * Update-only. Nothing happens when no row has this gcm_id. gcm_id is left out of the values
	 * because it is only used to find the row.
	 */
	public void updateadmin(String name,String email,String gcm_id,String imei,String mob,byte[] image)
	{
		db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("name",name);
		cv.put("email_id",email);
		cv.put("imei", imei);
		cv.put("mob", mob);
		cv.put("image",image);
		Cursor c=db.query("listusers", new String[]{"gcm_id"},"gcm_id=?", new String[]{gcm_id}, null, null, null);
		if(c.getCount()>0)
		{
			db.update("listusers", cv, "gcm_id=?", new String[]{gcm_id});
		}
		c.close();
	}
	
}
