/*
 * Represents a message stored as one row of a SQLite message table, with two side tables holding
 * its hashtags and its per-sender likes. createWithUid reuses instances from the store's object
 * cache, and each instance loads its columns lazily: getters call hydrate() while mHydrated is
 * false, and hydrate() fills every field from a single SELECT. Factory methods build new messages
 * in memory that are already marked hydrated, and save() writes all fields back with REPLACE and
 * then rewrites the hashtag rows. The update methods compare incoming values with the current
 * ones, change only what differs and call save() only when something changed. cursorForFilters
 * turns a FilterSet and a Sort into one SQL query that listForFilters and mapForFilters consume.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.PointUtil;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Each instance is keyed by its uid. Once hydrated, its fields are the in-memory copy of the row,
 * and save() makes that copy the stored one.
 */
public class Message extends DataObject
{
   private static final String TAG = "eb.Message";
   private static final String TABLE_NAME = "message";
   
   /**
    * Subfolder under the app cache folder where getCachedImagePath puts one PNG per message uid.
    */
   private static final String PSN_IMAGE_CACHE_FOLDER = "psn";

   /**
    * These values index MESSAGE_TYPE_NAMES in getMessagesVersionKey, so they must stay 0 to 3 in
    * this order, or the lookup there throws ArrayIndexOutOfBoundsException.
    */
   public static final int MESSAGE_TYPE_INSTANT = 0;
   public static final int MESSAGE_TYPE_STREAM = 1;
   public static final int MESSAGE_TYPE_EMAIL = 2;
   public static final int MESSAGE_TYPE_PSN = 3;

   // Short names per message type, indexed by MESSAGE_TYPE_*
   private static String MESSAGE_TYPE_NAMES[] = { "I", "S", "E", "P" };

   /**
    * New user messages start as DRAFT. messagesMarkRead moves synced rows from RECEIVED to READ,
    * and the messageUnread filter counts any status other than READ as unread.
    */
   public static final int MESSAGE_STATUS_DRAFT = 0;
   public static final int MESSAGE_STATUS_PENDING = 1;
   public static final int MESSAGE_STATUS_RECEIVED = 2;
   public static final int MESSAGE_STATUS_READ = 3;

   /**
    * updateModeration(int) hides REJECTED and DELETED messages, and the messageUnmoderated filter
    * drops those same two values.
    */
   public static final int MESSAGE_MODERATION_UNMODERATED = 0;
   public static final int MESSAGE_MODERATION_ALLOWED = 1;
   public static final int MESSAGE_MODERATION_REJECTED = 2;
   public static final int MESSAGE_MODERATION_MODERATOR = 3;
   public static final int MESSAGE_MODERATION_DELETED = 4;

   private String mMasterObjType;
   private String mMasterObjUid;
   private int mType;
   private String mSenderUid;
   private String mRecipientUid;
   private String mSubject;
   private String mBody;
   private int mStatus;
   private int mModeration;
   /**
    * Bound straight into SQL by save() and compared by the timeStop filter with "<", so its stored
    * form decides the ordering that SORT_DATE relies on.
    */
   private Date mTimestamp;
   private boolean mVisible;
   /**
    * When false, update() ignores incoming visible and moderation values, so an unsynced local
    * moderation change is not overwritten by incoming data.
    */
   private boolean mSynced;
   private String mParentUid;
   private boolean mAnonymous;
   private String mPictureUrl;
   private String mPictureBigUrl;
   /**
    * Holds width in x and height in y; hydrate() and save() map x to the *_width column and y to
    * the *_height column.
    */
   private Point mPictureSize;
   private Point mPictureBigSize;
   private int mLikesCount;
   private int mCommentsCount;
   
   /**
    * Null means not loaded yet; getHashTags() fills it on first use, and update() may replace it
    * with the caller's set.
    */
   private HashSet<String> mHashTags;
   /**
    * Tri-state cache: null means not yet read from the likes table; setLikes() resets it to null
    * so the next isLikedByMe() queries again.
    */
   private Boolean mIsLikedByMe;
   private boolean mIsLikeUnsynced;
   
   /**
    * Creates any missing table together with its indexes. Each table is checked on its own, so a
    * database that already has the message table still gets the hashtag and likes tables. Any
    * failure is logged and swallowed, and the steps after the failing statement are skipped.
    */
   static void migrate(Store store)
   {
      try
      {
         if (!store.tableExists(TABLE_NAME))
         {
            String sql = "CREATE TABLE " + TABLE_NAME + " ("
                  + "uid               VARCHAR PRIMARY KEY NOT NULL,"
                  + "master_obj_type   VARCHAR NOT NULL,"
                  + "master_obj_uid    VARCHAR NOT NULL,"
                  + "type              INTEGER DEFAULT 0,"
                  + "sender            VARCHAR DEFAULT NULL,"
                  + "recipient         VARCHAR DEFAULT NULL,"
                  + "subject           VARCHAR DEFAULT NULL,"
                  + "body              VARCHAR DEFAULT NULL,"
                  + "status            INTEGER DEFAULT NULL,"
                  + "moderation        INTEGER DEFAULT NULL,"
                  + "timestamp         TIME DEFAULT NULL,"
                  + "visible           BOOL DEFAULT 0,"
                  + "synced            BOOL DEFAULT 0,"
                  + "parent_uid        VARCHAR DEFAULT NULL,"
                  + "anonymous         BOOL DEFAULT 0,"
                  + "picture_url       VARCHAR DEFAULT NULL,"
                  + "picture_big_url   VARCHAR DEFAULT NULL,"
                  + "picture_size_height       INTEGER DEFAULT 0,"
                  + "picture_size_width        INTEGER DEFAULT 0,"
                  + "picture_big_size_height   INTEGER DEFAULT 0,"
                  + "picture_big_size_width    INTEGER DEFAULT 0,"
                  + "likes_count       INTEGER DEFAULT 0,"
                  + "comments_count    INTEGER DEFAULT 0"
                  + ")";
            
            store.execute(sql);
            
            // The composite index serves the master_obj_type/master_obj_uid filters, and the
            // parent_uid index serves reply lookups in cursorForFilters.
            sql = "CREATE INDEX " + TABLE_NAME + "_master_obj ON " + TABLE_NAME
                  + "(master_obj_type,master_obj_uid)";
            store.execute(sql);
            
            sql = "CREATE INDEX " + TABLE_NAME + "_parent_uid ON " + TABLE_NAME
                  + "(parent_uid)";
            store.execute(sql);
         }
         
         if (!store.tableExists(TABLE_NAME + "_hashtag"))
         {
            String sql;
            sql = "CREATE TABLE " + TABLE_NAME + "_hashtag ("
                  + "hashtag         VARCHAR NOT NULL,"
                  + "message_uid     VARCHAR NOT NULL"
                  + ")";
            store.execute(sql);
            
            // The unique (hashtag, message_uid) pair makes the REPLACE in save() collapse
            // duplicate tags into one row per message.
            sql = "CREATE UNIQUE INDEX " + TABLE_NAME + "_hashtag_unique ON " + TABLE_NAME + "_hashtag("
                  + "hashtag,message_uid" + ")";
            store.execute(sql);
         }
         
         if (!store.tableExists(TABLE_NAME + "_likes"))
         {
            String sql;
            sql = "CREATE TABLE " + TABLE_NAME + "_likes ("
                  + "message_uid     VARCHAR NOT NULL,"
                  + "sender          VARCHAR DEFAULT NULL,"
                  + "sender_name     VARCHAR NOT NULL,"
                  + "value           INTEGER DEFAULT 0,"
                  + "synced          BOOL DEFAULT 0"
                  + ")";

            store.execute(sql);
            
            // The unique (message_uid, sender) pair keeps at most one like row per sender per
            // message. The REPLACE statements in setLikedByMe and setLikes rely on it to overwrite
            // rather than duplicate.
            sql = "CREATE UNIQUE INDEX " + TABLE_NAME + "_likes_unique ON " + TABLE_NAME + "_likes("
                  + "message_uid,sender" + ")";
            store.execute(sql);
         }
      }
      catch (Exception e)
      {
         Log.e(TAG, Log.currentMethodName(), e);
      }
   }

   /**
    * Looks the uid up in the store cache under this type name and returns the cached instance if
    * there is one. Otherwise it creates a fresh, unhydrated Message that will read its row on
    * first access. With no store, nothing is cached.
    */
   @NonNull
   @Override
   public DataObject createWithUid(@Nullable String uid)
   {
      DataObject result;
      Store store = getStore();
      if (store != null)
      {
         result = store.getCachedObject(uid, getDbTypeName());
         if (result == null)
         {
            result = new Message(uid);
            // Only a real uid can be a cache key. A null-uid object is instead marked hydrated, so
            // its getters never run a query with a null uid.
            if (uid != null)
            {
               store.setCachedObject(result);
            }
            else
            {
               result.mHydrated = true;
            }
         }
      }
      else
      {
         result = new Message(uid);
      }
      
      return result;
   }
   
   /**
    * Every Message is bound to the model's local store at construction, which is where getStore()
    * looks for it.
    */
   protected Message(@Nullable String uid)
   {
      super(uid, Model.sharedInstance().getLocalStore());
   }
   
   @NonNull
   public static Message createAsUserMessageOfType(int type,
                                                   @Nullable String text,
                                                   @Nullable String subject,
                                                   @Nullable String recipientUid,
                                                   @Nullable DataObject master,
                                                   @Nullable Message parent,
                                                   boolean anonymous,
                                                   @Nullable String pictureUrl,
                                                   @Nullable String pictureBigUrl,
                                                   int likesCount,
                                                   int commentsCount)
   {
      // The check only logs. The message is still built, and with a null master both master fields
      // stay null.
      if (master != null && (master.getDbTypeName() == null || !master.isReal()))
      {
         Log.e(TAG, "Must associate messages with a well defined, real object");
      }

      // Gets a new random uid. The instance is not put in the store cache here, so it becomes
      // persistent only when save() is called.
      Message message = new Message(StringUtil.uuid());
      message.mMasterObjType = master == null ? null : master.getDbTypeName();
      message.mMasterObjUid = master == null ? null : master.getUid();
      if (parent != null)
      {
         message.mParentUid = parent.getUid();
      }
      message.mType = type;
      // The sender is always the current attendee, so isFromMe() is true for every message made
      // here while that attendee uid is non-null.
      message.mSenderUid = Attendee.myAttendeeUid();
      
      message.mRecipientUid = recipientUid;
      message.mSubject = subject;
      message.mBody = text;
      message.mStatus = MESSAGE_STATUS_DRAFT;
      message.mModeration = MESSAGE_MODERATION_UNMODERATED;
      message.mTimestamp = Model.currentDateTime();
      message.mVisible = true;
      message.mAnonymous = anonymous;
      message.mPictureUrl = pictureUrl;
      message.mPictureBigUrl = pictureBigUrl;
      message.mLikesCount = likesCount;
      message.mCommentsCount = commentsCount;
      
      // Marking it hydrated stops getters from calling hydrate(), which would find no row for the
      // new uid, clear mValid and overwrite these fields with defaults.
      message.mHydrated = true;
      return message;
   }
   
   /**
    * Builds a hydrated shell holding only uid, master and type. Every other field keeps its Java
    * default, for example status 0 (DRAFT) and synced false, until update() or a setter fills it.
    */
   @NonNull
   public static Message createWithMasterType(@NonNull String uid, @Nullable DataObject master, int type)
   {
      if (master != null && (master.getDbTypeName() == null || !master.isReal()))
      {
         Log.e(TAG, "Must associate messages with a well defined, real object");
      }
      
      Message message = new Message(uid);
      message.mMasterObjType = master == null ? null : master.getDbTypeName();
      message.mMasterObjUid = master == null ? null : master.getUid();
      message.mType = type;
      
      message.mHydrated = true;
      return message;
   }
   
   /**
    * Same as createWithMasterType but also records the parent's uid. parent must be non-null,
    * because getUid() is called on it without a check.
    */
   @NonNull
   public static Message createWithParent(@NonNull String uid, @Nullable DataObject master, @NonNull DataObject parent, int type)
   {
      if (master != null && (master.getDbTypeName() == null || !master.isReal()))
      {
         Log.e(TAG, "Must associate messages with a well defined, real object");
      }
      
      Message message = new Message(uid);
      message.mMasterObjType = master == null ? null : master.getDbTypeName();
      message.mMasterObjUid = master == null ? null : master.getUid();
      message.mParentUid = parent.getUid();
      message.mType = type;
      
      message.mHydrated = true;
      return message;
   }
   
   @NonNull
   public static DataObject helper()
   {
      return DataObject.helper(Message.class);
   }

   @Nullable
   @Override
   public String getDbTableName()
   {
      return TABLE_NAME;
   }
   
   @Nullable
   @Override
   public String getDbTypeName()
   {
      return "msg";
   }

   /**
    * True only when a row with this uid exists. A null uid or a missing store gives false without
    * running a query.
    */
   @Override
   public boolean existsInDb(@Nullable String uid)
   {
      boolean result = false;
      
      Store db = getStore();
      
      if (uid != null && db != null)
      {
         String sql = "SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?";
         String existingUid = db.getString(sql, uid);
         result = existingUid != null;
      }
      
      return result;
   }
   
   /**
    * Email, instant and the first stream factory all attach the message to the currently loaded
    * data set as master and set no picture or counts.
    */
   @NonNull
   public static Message createAsEmailMessage(String subject, String text, String recipientUid)
   { 
      return createAsUserMessageOfType(MESSAGE_TYPE_EMAIL, text, subject, recipientUid, Model.sharedInstance().getLoadedDataSet(), null, false, null, null, 0, 0);
   }
   
   @NonNull
   public static Message createAsInstantMessage(String text, String recipientUid)
   {
      return createAsUserMessageOfType(MESSAGE_TYPE_INSTANT, text, null, recipientUid, Model.sharedInstance().getLoadedDataSet(), null, false, null, null, 0, 0);
   }
   
   @NonNull
   public static Message createAsStreamMessage(String text, String recipientUid)
   {
      return createAsUserMessageOfType(MESSAGE_TYPE_STREAM, text, null, recipientUid, Model.sharedInstance().getLoadedDataSet(), null, false, null, null, 0, 0);
   }

   /**
    * Unlike the recipient overload, this stream message is attached to the given object and may be
    * anonymous; its recipient is null.
    */
   @NonNull
   public static Message createAsStreamMessage(String text, DataObject object, boolean anonymous)
   {
      return createAsUserMessageOfType(MESSAGE_TYPE_STREAM, text, null, null, object, null, anonymous, null, null, 0, 0);
   }
   
   @NonNull
   public static Message createAsStreamReply(String text, DataObject object, Message parent)
   {
      return createAsUserMessageOfType(MESSAGE_TYPE_STREAM, text, null, null, object, parent, false, null, null, 0, 0);
   }
   
   @NonNull
   public static Message createAsPSNMessage(String text, DataObject object, String pictureUrl, String pictureBigUrl,
                                            Point pictureSize, Point pictureBigSize)
   {
      Message message = createAsUserMessageOfType(MESSAGE_TYPE_PSN, text, null, null, object, null, false, pictureUrl,
                                                  pictureBigUrl, 0, 0);
      message.mPictureSize = pictureSize;
      message.mPictureBigSize = pictureBigSize;
      return message;
   }
   
   /**
    * The reply inherits the parent's master object and records the parent uid, so it matches the
    * parentObj filter used by getReplies().
    */
   @NonNull
   public static Message createAsPSNReply(String text, Message parent)
   {
      return createAsUserMessageOfType(MESSAGE_TYPE_PSN, text, null, null, parent.getMasterType(), parent, false, null, null, 0, 0);
   }
   
   /**
    * Loads every column for mUid in one query. mHydrated is set at the end whether or not a row
    * was found or the query failed, so getters do not retry on later calls. A missing row leaves
    * the fields at their current values and mValid false.
    */
   @Override
   protected void hydrate()
   {
      if (!mHydrated)
      {
         // Cleared first so that a missing row, a missing store or an exception all leave the
         // object marked invalid.
         mValid = false;
         
         SqliteDB db = getStore();
         if (db == null)
         {
            Log.e(TAG, "hydrate no db");
            mHydrated = true;
            return;
         }
      
         Cursor cursor = null;
         String sql = "SELECT master_obj_type, master_obj_uid, type, sender, recipient, subject, body, status, moderation,"
                              + " timestamp, visible, synced, parent_uid, anonymous, picture_url, picture_big_url,"
                              + " picture_size_width, picture_size_height, picture_big_size_width, picture_big_size_height,"
                              + " likes_count, comments_count"
                              + " FROM " + TABLE_NAME
                              + " WHERE uid = ?";
         try
         {
            cursor = db.query(sql, mUid);
            if (cursor.moveToNext())
            {
               // The running index must follow the SELECT list exactly; for example, picture sizes
               // sit at 16 to 19 and the counts at 20 and 21.
               int column = 0;
               mMasterObjType = SqliteDB.string(cursor, column++, null);
               mMasterObjUid = SqliteDB.string(cursor, column++, null);
               mType = SqliteDB.integer(cursor, column++);
               mSenderUid = SqliteDB.string(cursor, column++, null);
               mRecipientUid = SqliteDB.string(cursor, column++, null);
               mSubject = SqliteDB.string(cursor, column++, null);
               mBody = SqliteDB.string(cursor, column++, null);
               mStatus = cursor.getInt(column++);
               mModeration = cursor.getInt(column++);
               mTimestamp = SqliteDB.date(cursor, column++);
               mVisible = SqliteDB.bool(cursor, column++, false);
               mSynced = SqliteDB.bool(cursor, column++, false);
               mParentUid = SqliteDB.string(cursor, column++, null);
               mAnonymous = SqliteDB.bool(cursor, column++, false);
               mPictureUrl = SqliteDB.string(cursor, column++, null);
               mPictureBigUrl = SqliteDB.string(cursor, column++, null);
               // Java evaluates arguments left to right, so the first column++ passes the *_width
               // index and the second the *_height index, matching the SELECT order.
               mPictureSize = SqliteDB.point(cursor, column++, column++);
               mPictureBigSize = SqliteDB.point(cursor, column++, column++);
               mLikesCount = cursor.getInt(column++);
               mCommentsCount = cursor.getInt(column++);
               
               mValid = true;
            }
         }
         catch (Exception e)
         {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
         }
         finally
         {
            if (cursor != null)
            {
               try
               {
                  cursor.close();
               }
               catch (SQLiteException e)
               {
                  Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
               }
            }
         }

         mHydrated = true;
      }
   }
   
   /**
    * Resolves the stored master type name and uid back to an object through objectForType after
    * making sure the fields are loaded.
    */
   @Nullable
   @Override
   public DataObject getMasterType()
   {
      if (!mHydrated)
      {
         hydrate();
      }

      return objectForType(mMasterObjType, mMasterObjUid);
   }

   /**
    * Like every plain getter below, it hydrates on first access and then returns the in-memory
    * field, so unsaved changes are visible here.
    */
   public int getType()
   {
      if (!mHydrated)
      {
         hydrate();
      }

      return mType;
   }
   
   @Nullable
   public String getSenderUid()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mSenderUid;
   }
   
   @Nullable
   public String getRecipientUid()
   {
      if (!mHydrated)
      {
         hydrate();
      }

      return mRecipientUid;
   }
   
   @Nullable
   public String getSubject()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mSubject;
   }
   
   @Nullable
   public String getBody()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mBody;
   }
   
   public int getStatus()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mStatus;
   }
   
   public int getModeration()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mModeration;
   }
   
   @Nullable
   public Date getTimestamp()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mTimestamp;
   }
   
   public boolean isSynced()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mSynced;
   }
   
   public boolean isVisible()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mVisible;
   }
   
   public boolean isAnonymous()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mAnonymous;
   }
   
   @Nullable
   public String getParentUid()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mParentUid;
   }
   
   @Nullable
   @Override
   public String getCellTitle()
   {
      return getSubject();
   }
   
   @Nullable
   @Override
   public String getCellSubtitle()
   {
      return getBody();
   }
   
   /**
    * Starts from the sender's name (null when there is no sender). A moderator message shows the
    * moderator name, and otherwise an anonymous one shows the anonymous name.
    */
   @Nullable
   public String getDisplayName()
   {
      String name;
      DataObject sender = getSender();
      if (sender == null)
      {
         name = null;
      }
      else
      {
         name = sender.getName();
      }
      // Moderation is tested first, so a message that is both anonymous and MODERATOR shows the
      // moderator name.
      if (getModeration() == Message.MESSAGE_MODERATION_MODERATOR)
      {
         name = KV.SEMANTICS_stream_moderator_name();
      }
      else if (isAnonymous())
      {
         name = KV.SEMANTICS_stream_anonymous_name();
      }
      return name;
   }
   
   @Nullable
   @Override
   public String getPictureUrl()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mPictureUrl;
   }
   
   @Nullable
   @Override
   public String getPictureBigUrl()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mPictureBigUrl;
   }
   
   @Nullable
   public Point getPictureSize()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mPictureSize;
   }
   
   @Nullable
   public Point getPictureBigSize()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mPictureBigSize;
   }

   /**
    * Reads the tag set from the hashtag table once and caches it in mHashTags; later calls return
    * the cached set even if rows change.
    */
   @NonNull
   public Set<String> getHashTags()
   {
      if (mHashTags == null)
      {
         Store db = getStore();
         if (db != null)
         {
            String sql = "SELECT hashtag FROM " + TABLE_NAME + "_hashtag"
                  + " WHERE message_uid = ?";
            mHashTags = db.getStringSet(sql, getUid());
         }
      }

      // With no store the shared empty set is returned without being cached, so the next call
      // tries the table again.
      return mHashTags == null ? StringUtil.EMPTY_SET : mHashTags;
   }

   public int getLikesCount()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mLikesCount;
   }
   
   /**
    * Writes or overwrites this attendee's like row, with liked as value and the synced flag as
    * given. The in-memory flag is updated and listeners are notified even when there is no store
    * or attendee, or the write fails.
    */
   public void setLikedByMe(boolean liked, boolean synced)
   {
      SqliteDB db = getStore();
      if (db != null)
      {
         DataObject attendee = Attendee.myAttendee();
         if (attendee != null)
         {
            try
            {
               String sql = "REPLACE INTO " + TABLE_NAME + "_likes"
                     + "( message_uid, sender, sender_name, value, synced ) VALUES ( ?, ?, ?, ?, ? )";
               db.execute(sql, getUid(), attendee.getUid(), attendee.getName(), liked, synced);
            }
            catch (Exception e)
            {
               Log.e(this, Log.currentMethodName(), e);
            }
         }
      }

      // Set after the write so that isLikedByMe() answers from memory and does not query the row
      // again.
      mIsLikedByMe = liked;
      
      // Only update the unsynced flag if it's an unsynced-to-server value
      if (!synced)
      {
         mIsLikeUnsynced = liked;
      }
      
      notifyChanged();
   }
   
   /**
    * Queries the current attendee's like value once and caches value > 0 as the answer. If the
    * store or attendee is missing, the cache stays null and the result is false.
    */
   public boolean isLikedByMe()
   {
      if (mIsLikedByMe == null)
      {
         SqliteDB db = getStore();
         if (db != null)
         {
            DataObject attendee = Attendee.myAttendee();
            if (attendee != null)
            {
               String sql = "SELECT value FROM " + TABLE_NAME + "_likes"
                     + " WHERE message_uid = ?"
                     + " AND sender = ?";
               mIsLikedByMe = db.getInt(sql, getUid(), attendee.getUid()) > 0;
            }
         }
      }
      // Folds the null and false cases into false.
      return mIsLikedByMe == null || !mIsLikedByMe ? false : true;
   }
   
   /**
    * Returns the attendees whose like row has a positive value. Any exception is logged and yields
    * EMPTY_ARRAY.
    */
   @NonNull
   public DataObject[] likes()
   {
      SqliteDB db = getStore();
      DataObject[] result;
      try
      {
         Cursor cursor = db == null ? null : db.query("SELECT sender FROM " + TABLE_NAME + "_likes"
               + " WHERE message_uid = ?"
               + " AND value > 0", getUid());
         result = Attendee.helper().listForCursor(cursor, true);
      }
      catch (Exception e)
      {
         Log.e(this, Log.currentMethodName(), e);
         result = EMPTY_ARRAY;
      }
      return result;
   }

   /**
    * Replaces the synced likes with the given list, inserting each as liked and synced. Rows still
    * marked unsynced survive the delete, unless the list holds the same sender, whose REPLACE then
    * overwrites it. mLikesCount is not touched here.
    */
   public void setLikes(@Nullable DataObject[] likes)
   {
      mIsLikedByMe = null;
      
      SqliteDB db = getStore();
      if (db != null)
      {
         try
         {
            // Deleting only synced rows keeps local likes that are not yet on the server, so a
            // refresh does not lose them.
            db.execute("DELETE FROM " + TABLE_NAME + "_likes WHERE message_uid = ? AND synced", getUid());
            if (likes != null)
            {
               for (DataObject obj : likes)
               {
                  db.execute("REPLACE INTO " + TABLE_NAME + "_likes"
                        + "( message_uid, sender, sender_name, value, synced ) VALUES ( ?, ?, ?, ?, ? )",
                        getUid(), obj.getUid(), obj.getName(), true, true);
               }
            }
         }
         catch (Exception e)
         {
            Log.e(this, Log.currentMethodName(), e);
         }
      }
   }
   
   public int getCommentsCount()
   {
      if (!mHydrated)
      {
         hydrate();
      }
      
      return mCommentsCount;
   }

   @Nullable
   @Override
   public Date getTimeStart()
   {
      return getTimestamp();
   }
   
   /**
    * Resolves the sender uid to an attendee object; a null uid gives null without a lookup.
    */
   @Nullable
   public DataObject getSender()
   {
      String senderUid = getSenderUid();
      return senderUid == null ? null : Attendee.helper().findByUid(senderUid);
   }
   
   @Nullable
   public DataObject getRecipient()
   {
      String recipientUid = getRecipientUid();
      return recipientUid == null ? null : Attendee.helper().findByUid(recipientUid);
   }
   
   /**
    * False whenever the sender uid is null, even if the current attendee uid is also null.
    */
   public boolean isFromMe()
   {
      String senderUid = getSenderUid();
      return senderUid != null && senderUid.equals(Attendee.myAttendeeUid());
   }
   
   /**
    * Matches obj's uid against either the sender or the recipient; a null obj or null uid gives
    * false.
    */
   public boolean isSenderOrReceiver(@Nullable DataObject obj)
   {
      String uid = obj == null ? null : obj.getUid();
      return uid != null && (uid.equals(getSenderUid()) || uid.equals(getRecipientUid()));
   }
   
   /**
    * Builds the preference key from the object's table name and the one-letter type name. For
    * example, table name "t" with MESSAGE_TYPE_EMAIL gives "MESSAGE_t_E". Because the uid is not
    * part of the key, all objects of one table share a version per type.
    */
   @NonNull
   private static String getMessagesVersionKey(@NonNull DataObject object, int messageType)
   {
      return "MESSAGE_" + object.getDbTableName() + "_" + Message.MESSAGE_TYPE_NAMES[messageType];
   }
   
   public static String getMessagesVersion(@NonNull DataObject object, int messageType)
   {
      return Prefs.sharedInstance().getMessagesVersion(getMessagesVersionKey(object, messageType));
   }
   
   public static void setMessagesVersion(@NonNull DataObject object, int messageType, @Nullable String version)
   {
      Prefs.sharedInstance().setMessagesVersion(getMessagesVersionKey(object, messageType), version);
   }
   
   /**
    * Deletes the row when the object is marked deleted. Otherwise it writes all columns with
    * REPLACE and then rewrites this message's hashtag rows. Exceptions are logged and not
    * rethrown, so callers cannot tell whether the write succeeded.
    */
   @Override
   public void save()
   {
      Store db = getStore();
      try
      {
         if (db != null)
         {
            if (mDeleted)
            {
               // Evicted from the cache first, so a later createWithUid for this uid builds a new
               // instance instead of returning the deleted one.
               db.removeCachedObject(this);

               String sql = "DELETE FROM " + TABLE_NAME
                     + " WHERE uid = ?";
               db.execute(sql, getUid());
            }
            else
            {
               // Hydrating first ensures a REPLACE of a lazily created instance writes the stored
               // values and not Java defaults.
               if (!mHydrated)
               {
                  hydrate();
               }
               
               String sql = "REPLACE INTO " + TABLE_NAME + "(uid, master_obj_type, master_obj_uid, type, sender, recipient,"
                     + " subject, body, status, moderation, timestamp, visible, synced, parent_uid, anonymous,"
                     + " picture_url, picture_big_url, picture_size_width, picture_size_height,"
                     + " picture_big_size_width, picture_big_size_height, likes_count, comments_count)"
                     + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
               // A null Point stores NULL in both of its size columns; otherwise x goes to *_width
               // and y to *_height, matching hydrate().
               db.execute(sql, getUid(), mMasterObjType, mMasterObjUid, mType, mSenderUid, mRecipientUid,
                     mSubject, mBody, mStatus, mModeration, mTimestamp, mVisible, mSynced, mParentUid, mAnonymous,
                     mPictureUrl, mPictureBigUrl,
                     mPictureSize == null ? null : Integer.valueOf(mPictureSize.x),
                     mPictureSize == null ? null : Integer.valueOf(mPictureSize.y),
                     mPictureBigSize == null ? null : Integer.valueOf(mPictureBigSize.x),
                     mPictureBigSize == null ? null : Integer.valueOf(mPictureBigSize.y),
                     mLikesCount, mCommentsCount);
               
               // The tags are fetched before the DELETE. When mHashTags is still null,
               // getHashTags() reads them from the table and they are re-inserted; fetched after
               // the DELETE, it would find nothing.
               Set<String> hashTags = getHashTags();
               sql = "DELETE FROM " + TABLE_NAME + "_hashtag"
                     + " WHERE message_uid = ?";
               db.execute(sql, getUid());
               
               for (String hashtag : hashTags)
               {
                  String sql2 = "REPLACE INTO " + TABLE_NAME + "_hashtag(message_uid, hashtag)"
                        + " VALUES (?, ?)";
                  db.execute(sql2, getUid(), hashtag);
               }
            }
         }
      }
      catch (Exception e)
      {
         Log.e(this, Log.currentMethodName(), e);
      }
   }
   
   /**
    * Merges incoming values field by field, changing only those that differ, and saves once if
    * anything changed. It returns true exactly when it saved. Null likesCount or commentsCount
    * leaves that count unchanged.
    */
   public boolean update(@Nullable String sender,
                      @Nullable String recipient,
                      @Nullable String parent,
                      @Nullable String body,
                      @Nullable Date timestamp,
                      boolean visible,
                      int status,
                      int moderation,
                      boolean synced,
                      boolean anonymous,
                      @Nullable String picUrl,
                      @Nullable Point picSize,
                      @Nullable String picBigUrl,
                      @Nullable Point picBigSize,
                      @Nullable HashSet<String> hashTags,
                      @Nullable Integer likesCount,
                      @Nullable Integer commentsCount)
   {
      boolean result = false;
      if (!mHydrated)
      {
         hydrate();
      }
      
      // String, Date and Point fields are compared through their helper equality functions, and a
      // field is overwritten only when the helper reports a difference.
      if (!StringUtil.nullOrEmptyEquals(mSenderUid, sender))
      {
         result = true;
         mSenderUid = sender;
      }
      
      if (!StringUtil.nullOrEmptyEquals(mRecipientUid, recipient))
      {
         result = true;
         mRecipientUid = recipient;
      }
      
      if (!StringUtil.nullOrEmptyEquals(mParentUid, parent))
      {
         result = true;
         mParentUid = parent;
      }
      
      // The body is trimmed before comparing, so incoming text differing only in surrounding
      // whitespace counts as unchanged.
      String trimmedBody = body == null ? null : body.trim();
      if (!StringUtil.nullOrEmptyEquals(mBody, trimmedBody))
      {
         result = true;
         mBody = trimmedBody;
      }
      
      if (!DateUtil.nullEquals(mTimestamp, timestamp))
      {
         result = true;
         mTimestamp = timestamp;
      }
      
      // Uses mSynced as it was before this call, since the synced field is merged further down. An
      // unsynced local row therefore keeps its own visible and moderation values.
      if (mVisible != visible && mSynced)
      {
         result = true;
         mVisible = visible;
      }
      
      if (mStatus != status)
      {
         result = true;
         mStatus = status;
      }
      
      if (mModeration != moderation && mSynced)
      {
         result = true;
         mModeration = moderation;
      }
      
      // Merged after visible and moderation on purpose. Moving it earlier would let a sync flip in
      // this same call decide whether those two fields are accepted.
      if (mSynced != synced)
      {
         result = true;
         mSynced = synced;
      }
      
      if (mAnonymous != anonymous)
      {
         result = true;
         mAnonymous = anonymous;
      }
      
      if (!StringUtil.nullOrEmptyEquals(mPictureUrl, picUrl))
      {
         result = true;
         mPictureUrl = picUrl;
      }
      
      if (!PointUtil.nullOrZeroEquals(mPictureSize, picSize))
      {
         result = true;
         mPictureSize = picSize;
      }
      
      if (!StringUtil.nullOrEmptyEquals(mPictureBigUrl, picBigUrl))
      {
         result = true;
         mPictureBigUrl = picBigUrl;
      }
      
      if (!PointUtil.nullOrZeroEquals(mPictureBigSize, picBigSize))
      {
         result = true;
         mPictureBigSize = picBigSize;
      }
      
      // If mHashTags becomes null here, save() reloads the tags from the table before clearing it,
      // so the stored tags are rewritten unchanged.
      if (!Util.nullOrEmptyEquals(mHashTags, hashTags))
      {
         result = true;
         mHashTags = hashTags;
      }
      
      // Unboxed only when present, so null means keep the current count.
      if (likesCount != null)
      {
         int temp = likesCount;
         if (mLikesCount != temp)
         {
            result = true;
            mLikesCount = temp;
         }
      }
      
      if (commentsCount != null)
      {
         int temp = commentsCount;
         if (mCommentsCount != temp)
         {
            result = true;
            mCommentsCount = temp;
         }
      }
      
      // Saving only on change avoids a REPLACE and a hashtag rewrite when nothing differs.
      if (result)
      {
         save();
      }
      
      return result;
   }
   
   /**
    * Same compare-then-save pattern as update(), limited to status and synced; returns whether it
    * saved.
    */
   public boolean updateStatus(int status, boolean synced)
   {
      boolean result = false;
      if (!mHydrated)
      {
         hydrate();
      }
      
      if (mStatus != status)
      {
         result = true;
         mStatus = status;
      }
      
      if (mSynced != synced)
      {
         result = true;
         mSynced = synced;
      }
      
      if (result)
      {
         save();
      }
      
      return result;
   }
   
   /**
    * Unlike updateModeration(int), this overload does not recompute visibility and takes the
    * synced flag from the caller.
    */
   public boolean updateModeration(int moderation, boolean synced)
   {
      boolean result = false;
      if (!mHydrated)
      {
         hydrate();
      }
      
      if (mModeration != moderation)
      {
         result = true;
         mModeration = moderation;
      }
      
      if (mSynced != synced)
      {
         result = true;
         mSynced = synced;
      }
      
      if (result)
      {
         save();
      }
      
      return result;
   }
   
   public boolean updateSynced(boolean synced)
   {
      boolean result = false;
      if (!mHydrated)
      {
         hydrate();
      }
      
      if (mSynced != synced)
      {
         result = true;
         mSynced = synced;
      }
      
      if (result)
      {
         save();
      }
      
      return result;
   }
   
   public boolean updateLikesCount(int count)
   {
      boolean result = false;
      if (!mHydrated)
      {
         hydrate();
      }
      
      if (mLikesCount != count)
      {
         result = true;
         mLikesCount = count;
      }
      
      if (result)
      {
         save();
      }
      
      return result;
   }

   /**
    * Merges only the picture URLs and sizes, and saves once if any of the four changed.
    */
   public boolean updatePictures(@Nullable String pictureUrl,
                              @Nullable Point pictureSize,
                              @Nullable String pictureBigUrl,
                              @Nullable Point pictureBigSize)
   {
      boolean result = false;
      if (!mHydrated)
      {
         hydrate();
      }
      
      if (!StringUtil.nullOrEmptyEquals(mPictureUrl, pictureUrl))
      {
         result = true;
         mPictureUrl = pictureUrl;
      }
      
      if (!PointUtil.nullOrZeroEquals(mPictureSize, pictureSize))
      {
         result = true;
         mPictureSize = pictureSize;
      }
      
      if (!StringUtil.nullOrEmptyEquals(mPictureBigUrl, pictureBigUrl))
      {
         result = true;
         mPictureBigUrl = pictureBigUrl;
      }
      
      if (!PointUtil.nullOrZeroEquals(mPictureBigSize, pictureBigSize))
      {
         result = true;
         mPictureBigSize = pictureBigSize;
      }
      
      if (result)
      {
         save();
      }
      
      return result;
   }
   
   private File getCachedImageFolder()
   {
      // File drops the trailing separator, so the later concatenation in getCachedImagePath yields
      // single separators between parts.
      return new File(FileUtil.getAppCacheFolder(Model.sharedInstance().getContext()) + File.separator
            + PSN_IMAGE_CACHE_FOLDER + File.separator);
   }
   
   /**
    * The path is the cache folder plus "psn" plus the uid with ".png", so each message maps to
    * exactly one cache file.
    */
   public File getCachedImagePath()
   {
      return new File(getCachedImageFolder() + File.separator + getUid() + ".png");
   }

   /**
    * Failures are logged and swallowed; the message row is not touched.
    */
   public void deleteCachedImage()
   {
      try
      {
         FileUtil.delete(getCachedImagePath());
      }
      catch (Exception e)
      {
         Log.e(this, Log.currentMethodName(), e);
      }
   }
   
   @Override
   protected void doResetTable()
   {
      SqliteDB db = getStore();
      if (db != null)
      {
         try
         {
            // "WHERE 1" matches every row, so the whole message table is emptied; the hashtag and
            // likes tables are not touched here.
            String sql = "DELETE FROM " + getDbTableName() + " WHERE 1";
            db.execute(sql);
         }
         catch (Exception e)
         {
            Log.e(this, Log.currentMethodName(), e);
         }
      }
      
      // Clearing the object cache afterwards stops createWithUid from handing out instances whose
      // rows were just deleted.
      Store store = getStore();
      if (store != null)
      {
         store.clearObjectCache(this);
      }
   }
   
   /**
    * Sets and saves without comparing, so it writes even when the status is unchanged.
    */
   public void updateStatus(int status)
   {
      mStatus = status;
      save();
   }
   
   /**
    * Derives visibility from the moderation, so REJECTED (2) and DELETED (4) hide the message
    * while 0, 1 and 3 show it. Marking it unsynced means incoming update() data will not overwrite
    * these two fields.
    */
   public void updateModeration(int moderation)
   {
      mModeration = moderation;
      mVisible = moderation != MESSAGE_MODERATION_REJECTED && moderation != MESSAGE_MODERATION_DELETED;
      mSynced = false;
      save();
   }
   
   /**
    * Marks as READ every synced, RECEIVED message sent by the given attendee under this master. It
    * runs a direct UPDATE, so Message objects that are already hydrated keep the status they
    * loaded.
    */
   public static void messagesMarkRead(@NonNull DataObject attendee, @NonNull DataObject masterType)
   {
      DataObject helper = Message.helper();
      SqliteDB db = helper.getStore();
      if (db != null)
      {
         try
         {
            String sql = "UPDATE " + helper.getDbTableName()
                  + " SET status = ?"
                  + " WHERE sender = ?"
                  + " AND master_obj_type = ?"
                  + " AND master_obj_uid = ?"
                  + " AND synced = 1"
                  + " AND status = ?";
            db.execute(sql, MESSAGE_STATUS_READ,
                  attendee.getUid(),
                  masterType.getDbTypeName(),
                  masterType.getUid(),
                  MESSAGE_STATUS_RECEIVED);
         }
         catch (Exception e)
         {
            Log.e(TAG, Log.currentMethodName(), e);
         }
      }
   }
   
   /**
    * Lists this message's children that have a non-blank body, using SORT_DATE ordering; see
    * cursorForFilters for the PSN ascending case.
    */
   @NonNull
   public DataObject[] getReplies()
   {
      FilterSet filters = new FilterSet();
      filters.messageBodyExists = true;
      filters.parentObj = this;
      
      DataObject[] results = listForFilters(filters, Sort.SORT_DATE);
      
      if (results.length > 0)
      {
         // Refreshes the in-memory count only when replies exist and does not save it, so an empty
         // result keeps the stored count.
         mCommentsCount = results.length;
      }
      
      return results;
   }
   
   /**
    * Same filter as getReplies(), but returned as a map and with no sort.
    */
   @NonNull
   public HashMap<String, DataObject> getRepliesMap()
   {
      FilterSet filters = new FilterSet();
      filters.messageBodyExists = true;
      filters.parentObj = this;
      
      HashMap<String, DataObject> result = mapForFilters(filters);
      
      return result;
   }
   
   /**
    * Counts by building the full result array, with unread meaning not sent by the current
    * attendee and status not READ. Other FilterSet fields keep their defaults, which decide
    * whether replies are included.
    */
   public static int messagesUnreadCount(DataObject master, int messageType)
   {
      FilterSet filters = new FilterSet();
      filters.masterType = master;
      filters.messageType = messageType;
      filters.messageUnread = true;
      return Message.helper().listForFilters(filters, Sort.SORT_NONE).length;
   }
   
   /**
    * Adds the attendee filter, so only messages where that attendee is sender or recipient are
    * counted.
    */
   public static int messagesUnreadCount(DataObject master, int messageType, DataObject attendee)
   {
      FilterSet filters = new FilterSet();
      filters.attendee = attendee;
      filters.masterType = master;
      filters.messageType = messageType;
      filters.messageUnread = true;
      return Message.helper().listForFilters(filters, Sort.SORT_NONE).length;
   }
   
   /**
    * Distinct tags across every message; with no store, the shared empty set is returned.
    */
   public static HashSet<String> allHashtags()
   {
      SqliteDB db = Message.helper().getStore();
      return db == null ? StringUtil.EMPTY_SET :
            db.getStringSet("SELECT DISTINCT hashtag FROM " + TABLE_NAME + "_hashtag");
   }
   
   /**
    * Returns the messages in the given master and type for which the current attendee has a like
    * row with synced = 0. It uses the helper's store rather than this instance's, and any failure
    * gives EMPTY_ARRAY.
    */
   public DataObject[] messageUnsyncedLikes(@NonNull DataObject master, int messageType)
   {
      SqliteDB db = Message.helper().getStore();
      if (db != null)
      {
         try
         {
            String sql = "SELECT DISTINCT lk.message_uid FROM " + TABLE_NAME + "_likes AS lk"
                  + " LEFT JOIN " + TABLE_NAME + " as msg ON msg.uid = lk.message_uid"
                  + " WHERE lk.sender = ?"
                  + " AND lk.synced = 0"
                  + " AND msg.master_obj_uid = ?"
                  + " AND msg.type = ?";
            Cursor cursor = db.query(sql, Attendee.myAttendeeUid(), master.getUid(), messageType);
            return Message.helper().listForCursor(cursor, false);
         }
         catch (Exception e)
         {
            Log.e(this, Log.currentMethodName(), e);
         }
      }
      
      return EMPTY_ARRAY;
   }
   
   /**
    * Assembles SELECT, FROM, JOIN, WHERE, GROUP BY, ORDER BY and LIMIT as separate strings and
    * joins them at the end. Each clause pushes its values onto args as it adds its placeholders.
    * Returns null when there is no store, when recentByAttendee has no current attendee, or when
    * building or running the query throws.
    */
   @Nullable
   @Override
   protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section)
   {

      SqliteDB db = getStore();
      Cursor cursor = null;
      try
      {
         
         if (db != null)
         {
            String tableName = getDbTableName();
            // DISTINCT guards against duplicate uids when the hashtag LEFT JOIN matches a message
            // more than once.
            String select = "SELECT DISTINCT msg.uid";
            String join = "";
            String where = "";
            String from = " FROM " + tableName + " AS msg";
            String groupBy = "";
            String orderBy = "";
            String limit = "";
            ArrayList<Object> args = new ArrayList<>();
            
            // Listed sections are only logged as unsupported; the query is still built and run
            // without sectioning.
            switch (section)
            {
               case SECTION_DEFAULT:
               case SECTION_NAME_INDEX:
               case SECTION_NAME_INDEX_FIRST_LETTER:
               case SECTION_ENTITY_NAME:
               case SECTION_WHATSON:
               {
                  Log.e(this, "Unsupported section " + section);
                  break;
               }
               default:
               {
                  break;
               }
            }
            
            if (filters != null)
            {
               // Picks the first non-null of parentObj, schedule, index and venue. The FROM is
               // switched to the sponsor link table only when the pick is real and is not
               // parentObj.
               DataObject passType = filters.parentObj;
               if (passType == null)
               {
                  passType = filters.schedule;
               }
               if (passType == null)
               {
                  passType = filters.index;
               }
               if (passType == null)
               {
                  passType = filters.venue;
               }
               // The link table's column is named after passType's table name, and its uid is
               // bound as the value.
               if (passType != null && passType.isReal() && passType != filters.parentObj)
               {
                  from = " FROM sponsor_" + passType.getDbTableName() + "_links AS sl"
                        + " LEFT JOIN sponsor AS s ON sl.sponsor = s.serial"
                        ;
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " sl." + passType.getDbTableName() + " = ?";
                  args.add(passType.getUid());
               }

               // Groups by the other party of each conversation, so one row per partner comes
               // back. SQLite takes the bare msg.uid from the row holding the MAX timestamp.
               if (filters.recentByAttendee)
               {
                  String attendeeUid = Attendee.myAttendeeUid();
                  if (attendeeUid == null)
                  {
                     return null;
                  }
                  // The CASE picks the recipient when the current attendee sent the message and
                  // the sender otherwise, giving the conversation partner as not_me.
                  select = "SELECT msg.uid, MAX(msg.timestamp), CASE WHEN msg.sender = ? THEN msg.recipient ELSE msg.sender END AS not_me";
                  args.add(attendeeUid);
                  groupBy = " GROUP BY not_me";
               }
               
               // Blank bodies count as missing: NULL becomes '' and whitespace is trimmed before
               // the length test.
               if (filters.messageBodyExists)
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " length(trim(ifnull(msg.body, ''))) > 0";
               }
               
               // Every condition uses the same prefixing, with " WHERE" for the first one and "
               // AND" for each one after it.
               if (filters.messageType != null)
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " msg.type = ?";
                  args.add(filters.messageType);
               }
               
               // A real master limits rows to that exact object. A non-real one limits only by its
               // type name, so it matches messages of every object of that type.
               if (filters.masterType != null)
               {
                  if (filters.masterType.isReal())
                  {
                     where += where.length() == 0 ? " WHERE" : " AND";
                     where += " msg.master_obj_type = ?"
                           + " AND msg.master_obj_uid = ?"
                           ;
                     args.add(filters.masterType.getDbTypeName());
                     args.add(filters.masterType.getUid());
                  }
                  else
                  {
                     where += where.length() == 0 ? " WHERE" : " AND";
                     where += " msg.master_obj_type = ?"
                           ;
                     args.add(filters.masterType.getDbTypeName());
                  }
               }
               
               if (filters.sender != null && filters.sender.isReal())
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " msg.sender = ?";
                  args.add(filters.sender.getUid());
               }

               if (filters.recipient != null && filters.recipient.isReal())
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " msg.recipient = ?";
                  args.add(filters.recipient.getUid());
               }

               if (filters.attendee != null && filters.attendee.isReal())
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " (msg.sender = ? OR msg.recipient = ?)";
                  args.add(filters.attendee.getUid());
                  args.add(filters.attendee.getUid());
               }
               
               // Without a real parent, top-level messages only are returned unless
               // includeChildren is set.
               if (filters.parentObj != null && filters.parentObj.isReal())
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " msg.parent_uid = ?";
                  args.add(filters.parentObj.getUid());
               }
               else if (!filters.includeChildren)
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " msg.parent_uid IS NULL";
               }
               
               // Unread means sent by someone else and not yet READ.
               if (filters.messageUnread)
               {
                  DataObject attendee = Attendee.myAttendee();
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " msg.sender != ? AND msg.status != ?";
                  args.add(attendee == null ? "_nonexistent_uid_" : attendee.getUid());
                  args.add(MESSAGE_STATUS_READ);
               }

               // Keeps visible rows whose moderation is neither REJECTED nor DELETED.
               if (filters.messageUnmoderated)
               {
                  Attendee.myAttendee();
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " (msg.moderation != ? AND msg.moderation != ?) AND msg.visible = 1";
                  args.add(MESSAGE_MODERATION_REJECTED);
                  args.add(MESSAGE_MODERATION_DELETED);
               }

               // Only positive values filter, so 0 means no moderation filter and unmoderated rows
               // cannot be picked out through this field.
               if (filters.messageModeration > 0)
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " msg.moderation = ?";
                  args.add(filters.messageModeration);
               }
               
               // Matching ignores case, so "#Food" becomes "Food" and matches a stored "food".
               if (filters.hashtag != null)
               {
                  join += " LEFT JOIN " + tableName + "_hashtag" + " AS mh"
                        + " ON mh.message_uid = msg.uid"
                        ;
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " mh.hashtag = ?" + " COLLATE NOCASE";
                  String hashtag = filters.hashtag;
                  if (hashtag.startsWith("#"))
                  {
                     hashtag = hashtag.substring(1); // Strip leading '#'
                  }
                  args.add(hashtag);
               }
               
               // The flag is bound as the text "1" or "0".
               if (filters.synced != null)
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " msg.synced = ?";
                  args.add(filters.synced ? "1" : "0");
               }
               
               if (filters.timeStop != null)
               {
                  where += where.length() == 0 ? " WHERE" : " AND";
                  where += " msg.timestamp < ?";
                  args.add(filters.timeStop);
               }
               
               // A zero or negative limit means no LIMIT clause.
               if (filters.limit > 0)
               {
                  limit = " LIMIT " + filters.limit;
               }
            }

            // SORT_NONE adds no ORDER BY, and the order then depends on the query plan.
            switch (sort)
            {
               case SORT_NONE:
               {
                  break;
               }
               case SORT_DATE:
               case SORT_DEFAULT:
               {
                  orderBy += orderBy.length() > 0 ? "," : " ORDER BY";
                  
                  // Ascending order applies only when the parent filter is a real Message of type
                  // PSN. Everything else, including a null parent, sorts newest first.
                  DataObject passTypeParent = filters == null ? null : filters.parentObj;
                  boolean parentTypeIsMessage = passTypeParent != null && passTypeParent.isReal()
                        && passTypeParent instanceof Message;
                  boolean parentIsPSNMessage = parentTypeIsMessage
                        && ((Message) passTypeParent).getType() == Message.MESSAGE_TYPE_PSN;

                  // Default ordering for all but PSN messages is newest at top
                  String order = "DESC";
                  
                  // PSN message ordering
                  if (parentIsPSNMessage)
                  {
                     order = "ASC";
                  }
                  
                  // Ordering by uid after timestamp gives messages with equal timestamps a fixed
                  // order between queries.
                  orderBy += " msg.timestamp " + order + ", msg.uid";
                  break;
               }
               // Unsupported sorts are logged and the query runs unordered.
               case SORT_NAME:
               case SORT_DISTANCE:
               case SORT_TIME_FROM_NOW:
               {
                  Log.e(this, "Unsupported sort " + sort);
                  break;
               }
               default:
               {
                  break;
               }
            }
            
            // Parts are joined in SQL clause order; join stays empty unless the hashtag filter
            // added one.
            String sql = select + from + join + where + groupBy + orderBy + limit;
            cursor = db.query(sql, args);
         }
      }
      catch (Exception e)
      {
         Log.e(this, Log.currentMethodName(), e);
      }
      
      // The caller owns the returned cursor and must close it.
      return cursor;
   }
}
