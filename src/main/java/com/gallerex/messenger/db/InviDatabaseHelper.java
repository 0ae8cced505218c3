package com.gallerex.messenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.friends.contacts.SyncContactsService;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor.PreviewType;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.Analytics;
import com.gallerex.messenger.utils.Converter;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.SqlUtils;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;
import com.gallerex.messenger.utils.contacts.ContactsHelper;
import com.gallerex.messenger.utils.contacts.model.ContactEntry;
import com.gallerex.messenger.utils.groups.GroupUtils;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single SQLiteOpenHelper for the database file named in the constructor; callers reach it through
 * getInstance after init, and most methods ask for the readable or writable database on each call
 * rather than holding one. Public methods generally catch and log exceptions and report failure
 * through sentinel returns such as -1, false, null or an empty list instead of throwing.
 */
public class InviDatabaseHelper extends SQLiteOpenHelper {

    public static final String LOG_TAG = InviDatabaseHelper.class.getSimpleName();

    /**
     * Schema version handed to SQLiteOpenHelper; a stored database with a lower number goes
     * through onUpgrade, whose last step brings it to this shape, so a new schema change needs a
     * higher value here, a matching step in onUpgrade and the same change in onCreate.
     */
    private static final int VERSION = 50;

    /**
     * Set only by init and null until then, so getInstance and the static helpers that call
     * getInstance().getReadableDatabase() throw a NullPointerException if used before init.
     */
    public static InviDatabaseHelper instance = null;

    /**
     * Application context kept for the constructor and for onUpgrade, which starts a service with
     * it at step 42.
     */
    private final Context appContext;

    private long lastInsertTime = 0;

    /**
     * Created on first use by getContactCache; holds the name, phone, chat photo and thread id
     * maps that the lookup methods consult before querying and that inserts and deletes keep
     * current.
     */
    private DatabaseCache contactCache;

    /**
     * Private so the helper can only be built through init; no database is opened here, only on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    private InviDatabaseHelper(Context appContext) {
        super(appContext, "InviDB", null, VERSION);
        this.appContext = appContext;
    }

    /**
     * Builds the cache on the first call from the application's cache storage and hands back the
     * same object on every later call.
     */
    public final DatabaseCache getContactCache() {
        if(contactCache == null) {
            contactCache = new DatabaseCache(InviApplication.getInstance().getCacheStorage(true));
        }
        return contactCache;
    }

    /**
     * Each call replaces the shared instance with a new helper, so it is meant to run once, early,
     * before any code calls getInstance.
     */
    public static void init(Context appContext) {
        instance = new InviDatabaseHelper(appContext);
    }

    public static InviDatabaseHelper getInstance() {
        return instance;
    }

    /**
     * Runs only when the database file does not exist yet and builds the current schema directly;
     * onUpgrade is skipped in that case, so every table or column an upgrade step adds must also
     * appear here.
     */
    @Override
    public void onCreate(SQLiteDatabase sqlitedatabase) {
        // message_uuid is UNIQUE, and UNIQUE(thread_id, message_external_id, channel_type) rejects
        // a second copy of the same external message in one thread and channel; since SQLite
        // treats NULLs as distinct, rows without an external id never clash on that key. The
        // thread_id foreign key cascades, so deleting a thread deletes its messages.
        sqlitedatabase.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,thread_id INTEGER,message_uuid TEXT UNIQUE,outgoing INTEGER,creation_date INTEGER,delivery_status TEXT,message_type TEXT,sender_username TEXT,searchable_content TEXT,message_data BLOB,flags INTEGER,channel INTEGER,channel_address TEXT,message_external_id INTEGER,local_transient_id INTEGER,mime_type TEXT,channel_type TEXT,UNIQUE(thread_id, message_external_id, channel_type),FOREIGN KEY (thread_id) REFERENCES threads(_id) ON DELETE CASCADE);CREATE INDEX index_date ON messages (creation_date ASC);");

        // threads has no unique constraint on address: getThreadId and the find methods look a
        // thread up by message_channel_address plus channel_type, and saveOrUpdateThread calls
        // ensureThreadId first so it updates a known row rather than inserting another.
        sqlitedatabase.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,participants_id TEXT,last_seen TEXT,thread_uuid TEXT,inbox_title TEXT,chat_title TEXT,last_modified INTEGER,last_message_snippet TEXT,last_sent_message_uuid TEXT,last_acknowledged_message_uuid TEXT,last_acknowledged_message_time TEXT,draft TEXT,unread_message_count INTEGER,message_channel_type INTEGER,message_channel_address TEXT,cover_photo_uri TEXT,archived INTEGER,group_id INTEGER,group_owner INTEGER,is_muted INTEGER,is_group_closed INTEGER,channel_type TEXT,force_sms INTEGER);");

        // Each attachment row belongs to one message and is deleted with it through the cascade.
        sqlitedatabase.execSQL("CREATE TABLE attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER,mimetype TEXT,url TEXT,data BLOB,FOREIGN KEY (message_id) REFERENCES messages(_id) ON DELETE CASCADE);");

        // A preview row is removed with its message or its attachment; saveMessage writes these
        // rows through savePreview and loadMessages reads them back with a LEFT JOIN on
        // message_id.
        sqlitedatabase.execSQL("CREATE TABLE previews (_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER,generated INTEGER,preview_type TEXT,link TEXT,attachment_id INTEGER,preview_data BLOB,file_name TEXT,FOREIGN KEY (message_id) REFERENCES messages(_id) ON DELETE CASCADE,FOREIGN KEY (attachment_id) REFERENCES attachments(_id) ON DELETE CASCADE);");

        // One row per member of a group, unique per group id and uid pair; loadGroupMembers joins
        // it to contacts on invi_uid to fill in names and photos.
        sqlitedatabase.execSQL("CREATE TABLE group_members(_id INTEGER PRIMARY KEY AUTOINCREMENT,group_id VARCHAR,invi_uid VARCHAR,phone_number VARCHAR,UNIQUE(group_id, invi_uid)); CREATE INDEX group_id ON group_members (_id ASC);");

        sqlitedatabase.execSQL("CREATE TABLE users(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id VARCHAR,phone_number VARCHAR,display_name VARCHAR, cover_photo_uri VARCHAR, UNIQUE(user_id)); CREATE INDEX user_id ON users (_id ASC);");

        // contacts, contact_emails and the aggregated_contacts view come from the same method that
        // upgrade step 39 uses, so a fresh install and an upgraded one get the same contacts
        // shape.
        createContactsSchema(sqlitedatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        if (!database.isReadOnly()) {
            // enable foreign key support
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Runs writeOp on the writable database and turns any exception into defaultValue after
     * logging it, so a caller cannot tell a failure from a result equal to the default;
     * savePreview, for example, passes -1L and gets -1 back when the insert throws.
     */
    public final <T> T runWriteCall(Converter<SQLiteDatabase, T> writeOp, T defaultValue) {
        return runWriteCall(getWritableDatabase(), writeOp, defaultValue);
    }

    /**
     * Takes the database as a parameter so reads can share the same error handling: queryUser and
     * getDisplayNameByNormalizedPhone pass the readable database here.
     */
    private static <T> T runWriteCall(SQLiteDatabase db, Converter<SQLiteDatabase, T> writeOp, T defaultValue) {
        T result;
        try {
            result = writeOp.apply(db);
        } catch (Exception e) {
            result = defaultValue;
            Logger.error(LOG_TAG, "An exception occurred while performing a write DB call", e);
        }
        return result;
    }

	/**
	 * Fills the group id, owner, members, cover photo and title of a group thread from the message's group address.
	 */
	private static void applyGroupInfo(ThreadDescriptor thread, MessageDescriptor message) {
		String groupName = null;
		checkNotMainThread();
		String address = message.getAddress();
		Integer groupId;
		// A group address is the prefix group_ followed by the numeric id: group_42 splits into an
		// empty string and 42, giving groupId 42. A non-numeric suffix throws
		// NumberFormatException, which the JSONException catch below does not take, so it reaches
		// saveMessage's catch.
		if (address.startsWith("group_")) {
			groupId = Integer.valueOf(address.split("group_")[1]);
			thread.setGroupId(groupId);
		} else {
			groupId = null;
		}
		if (groupId != null) {
			try {
				// Asks GroupUtils for the group's JSON using the application's request factory;
				// this method itself only fills the descriptor and writes nothing to the database.
				JSONObject group = GroupUtils.fetchGroupInfo(groupId.toString(), InviApplication.getInstance().requestFactory);
				// Without the group's info (no answer from the groups API) the thread keeps just its id.
				if (group == null) {
					return;
				}
				// getInt throws JSONException when ownerId is missing or not a number; the catch
				// below then leaves the thread with only its group id set.
				Integer ownerId = group.getInt("ownerId");
				// The isNull check keeps a JSON null name from turning into the text null through
				// optString, so a nameless group keeps whatever chat title it already had.
				if (!group.isNull("name")) {
					groupName = group.optString("name");
				}
				JSONObject invited = group.optJSONObject("invited");
				ArrayList<UserDescriptor> members = GroupUtils.parseInvitedMembers(String.valueOf(groupId), invited);
				thread.setGroupOwner(ownerId);
				thread.setGroupMembers(members);
				// A locally stored group photo wins over the shared default cover, so once group
				// info is found the thread never leaves here with a blank cover.
				if (AvatarUtils.hasLocalGroupPhoto(groupId.toString())) {
					thread.setCoverPhotoUri(AvatarUtils.getLocalGroupPhotoUri(groupId.toString()));
				} else {
					thread.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
				}
				if (StringUtils.isNotBlank(groupName)) {
					thread.setChatTitle(groupName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Save a message, inserting or updating in the message and threads tables
	 *
	 * @param message The message to save
	 * @param incrementUnreadMessageCountIfNecessary Whether or not to increase the unread message count if necessary
	 * @return The message's DB ID, or a negative value if the message could not be saved.
	 */
	public long saveMessage(MessageDescriptor message, boolean incrementUnreadMessageCountIfNecessary) {
		checkNotMainThread();

		// Opens the writable database up front, which runs onCreate or onUpgrade if needed, before
		// any of the lookups below.
		getWritableDatabase();
		ThreadDescriptor masterThread = null;
		try {
			// -1 means the caller did not know the thread. SMS and MMS threads are stored under
			// the normalized phone, so the address is normalized before the lookup; INVI addresses
			// (a uuid or a group_ address) are used as given.
			long threadId = message.getThreadId();
			if (threadId == -1) {
				String address = message.isSmsOrMms() ? ContactsHelper.normalizePhone(message.getAddress()) : message.getAddress(); // searching based on phone if SMS or MMS
				threadId = getThreadId(address, message.getChannelType());
			}

			// no thread yet: look for an invi user behind the phone number and use that user's thread
			String uuid = null;
			// Second chance when no thread matched: if the address's normalized phone belongs to a
			// contact with a uuid, the message goes into that uuid's INVI thread, so SMS and INVI
			// traffic with one person can share a conversation.
			if (threadId == -1) {
				uuid = getUuidByNormalizedPhone(ContactsHelper.normalizePhone(message.getAddress()));
				if (uuid != null) {
					threadId = getThreadId(uuid, ChannelType.INVI);
				}
				else if (message.getChannelType() != ChannelType.INVI) {
					UserDescriptor linkedContact = InviDatabaseHelper.getInstance().getUserByNormalizedPhone(ContactsHelper.normalizePhone(message.getAddress()));
					if (linkedContact == null) {
						UserDescriptor user = new UserDescriptor();
						user.username = null;
						user.phone = message.getAddress();
						user.displayName = message.getAddress();
						user.setChannelType(ChannelType.SMS);
						user.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
						user.setChatPhotoUri(null);
						saveUser(user);
					}
				}
			}

			// get the master thread
			if (threadId != -1) {
				// getThreadById returns null when the row is missing or has no address; the
				// descriptor is then built below from the message and the contacts table.
				masterThread = getThreadById(threadId);
			}
			if (masterThread == null) {
				// Three ways to build a new descriptor: an INVI message uses its own address (a
				// uuid or a group address); a phone message whose number has no uuid becomes an
				// SMS thread keyed by the normalized phone; a phone message whose number has a
				// uuid becomes an INVI thread keyed by that uuid.
				if (message.getChannelType() == ChannelType.INVI) {
					masterThread = new ThreadDescriptor(message.getAddress());
					if (!message.isGroupMessage()) {
						String displayName = InviDatabaseHelper.getDisplayNameByUuid(message.getAddress());
						String phone = InviDatabaseHelper.getPhoneByUuid(message.getAddress());
						// The chat title falls back to the contact's phone when the contact has no
						// display name; with no contacts row for the uuid both are null and so is
						// the title.
						masterThread.setChatTitle((StringUtils.isBlank(displayName) ? phone : displayName));
						masterThread.setUnNormalizedPhone(phone);
						// Cover photo order for a one-to-one INVI thread: the contacts row's
						// photo_uri, then a locally stored avatar for the uuid, then the default
						// cover.
						String coverPhotoUrl = getPhotoUri(message.getAddress(), ChannelType.INVI);
						if (StringUtils.isBlank(coverPhotoUrl)) {
							if (AvatarUtils.hasLocalPhoto(message.getAddress())) {
								coverPhotoUrl = AvatarUtils.getLocalPhotoUri(message.getAddress());
							} else {
								coverPhotoUrl = DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri();
							}
						}
						masterThread.setCoverPhotoUri(coverPhotoUrl);
					}
					else {
						applyGroupInfo(masterThread, message);
					}
					masterThread.setChannelType(message.getChannelType());
				}
				else if (StringUtils.isBlank(uuid)) {
					// The thread address is the normalized phone, while the raw address is kept
					// separately through setUnNormalizedPhone.
					masterThread = new ThreadDescriptor(ContactsHelper.normalizePhone(message.getAddress()));
					if (!masterThread.isGroup()) {
						String contactName = getDisplayNameByNormalizedPhone(ContactsHelper.normalizePhone(message.getAddress()));
						masterThread.setChatTitle((StringUtils.isBlank(contactName) ? message.getAddress() : contactName));
					}
					masterThread.setChannelType(message.getChannelType());
					masterThread.setCoverPhotoUri(getPhotoUri(message.getAddress(), ChannelType.SMS));
					masterThread.setUnNormalizedPhone(message.getAddress());
				}
				else {
					masterThread = new ThreadDescriptor(uuid);
					if (!masterThread.isGroup()) {
						String displayName = InviDatabaseHelper.getDisplayNameByUuid(uuid);
						String phone = InviDatabaseHelper.getPhoneByUuid(message.getAddress());
						masterThread.setChatTitle((StringUtils.isBlank(displayName) ? phone : displayName));
						masterThread.setUnNormalizedPhone(phone);
					}
					masterThread.setChannelType(ChannelType.INVI);
					masterThread.setCoverPhotoUri(getPhotoUri(uuid, ChannelType.INVI));
				}
			}

			// Any branch above can leave the cover blank (an SMS contact without photo_uri, for
			// instance), so the default is applied here before the thread is saved.
			if (StringUtils.isBlank(masterThread.getCoverPhotoUri())) {
				masterThread.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
			}

			// Writes a found thread id onto the message; for a new thread insertMessageRow sets it
			// once the thread row exists.
			if (threadId != -1) {
				message.setThreadId(threadId); // set the thread ID
			}

			// A new group thread gets its group id, owner, members, photo and title from the group
			// info before it is stored.
			if (message.isGroupMessage() && threadId == -1) {
				applyGroupInfo(masterThread, message);
			}

			// if thread does not exists add it and then add the message (single thread)
			long messageId = -1;
			// New thread: the descriptor is updated from the message and saved first, because the
			// message row needs the thread's _id for its foreign key. If the thread insert fails,
			// threadId is -1, the message insert then fails its foreign key and the result is
			// negative.
			if (threadId == -1) {
				masterThread.update(message);

				// The unread count rises only for incoming messages and only when the caller asks,
				// so outgoing messages never mark the thread unread.
				if (incrementUnreadMessageCountIfNecessary && message.isIncoming()) {
					masterThread.increaseUnreadMessageCount();
				}

				threadId = saveOrUpdateThread(masterThread);
				if (threadId != -1) {
		            // Reports the new thread total to analytics only after a thread row was
		            // actually created.
		            Analytics.track("22_InboxChats","numChats",InviDatabaseHelper.getInstance().countThreads());
				}
				messageId = insertMessageRow(threadId, message);
			}
			else {
				// the thread exists: insert the message, then update the thread
				messageId = insertMessageRow(threadId, message);
				if (messageId >= 0) {
					masterThread.update(message);
					if(incrementUnreadMessageCountIfNecessary && message.isIncoming()) {
						masterThread.increaseUnreadMessageCount();
					}
					updateThread(masterThread);
				}
			}

			// The new row id on success, -2 when the message insert threw, or -1 when anything
			// above threw.
			return messageId;
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		}
		return -1;
	}

	/**
	 * Updates the snippet of the thread the message belongs to.
	 * @param message
	 * @return true if successful and false otherwise
	 */
	public boolean updateThreadSnippet(MessageDescriptor message) {
		checkNotMainThread();

		SQLiteDatabase database = getWritableDatabase();
		// The lookup and the save share one transaction; each early return false leaves it
		// unmarked, so the finally block rolls it back.
		database.beginTransaction();
		try {
			// update the master thread
			long masterThreadId = message.getThreadId();
			if (masterThreadId == -1) {
				// Same address rule as saveMessage, but no thread is created here: an address that
				// getThreadId cannot resolve returns false.
				String address = message.isSmsOrMms() ? ContactsHelper.normalizePhone(message.getAddress()) : message.getAddress();
				masterThreadId = getThreadId(address, message.getChannelType());
				if (masterThreadId == -1) {
					return false;
				}
			}

			ThreadDescriptor masterThread = getThreadById(masterThreadId);
			if (masterThread == null) {
				return false;
			}

			message.setThreadId(masterThreadId); // make sure the masterthread id is set
			// updateSnippet changes the descriptor from the message; saveOrUpdateThread then
			// writes it back and, since the descriptor has an id, takes the update path, which
			// leaves unread_message_count and last_modified as stored.
			masterThread.updateSnippet(message); // update the master thread

			// update the thread.
			long savedThreadId = saveOrUpdateThread(masterThread);
			if(savedThreadId == -1) {
				return false;
			} else {
				database.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
			return false;
		} finally {
			if(database.inTransaction()) {
				database.endTransaction();
			}
		}
		return true;
	}

    /**
     * Writes one messages row and then the message's previews. The column set matches
     * insertMessages, so a new messages column has to be added in both places.
     */
    private long insertMessageRow(long threadId, MessageDescriptor message) {
		checkNotMainThread();
        ContentValues cv = new ContentValues();
        long messageId = message.getId();

        // An id already on the message is reused as _id; -1 lets SQLite assign the next
        // AUTOINCREMENT value.
        if(messageId != -1) {
            cv.put("_id", messageId);
        }
        cv.put("thread_id", threadId);
        cv.put("message_uuid", message.getMessageUuid());
        cv.put("outgoing", message.isOutgoing() ? 1 : 0);
        cv.put("creation_date", message.getCreationTime());
        cv.put("delivery_status", message.getDeliveryStatus().name());
        cv.put("message_type", message.getType().name());
        cv.put("flags", message.getFlags());
        cv.put("sender_username", message.getSenderUsername());
        cv.put("searchable_content", message.getSearchableContent());
        cv.put("message_data", message.toDatabaseBlob());
        cv.put("channel_address", message.getAddress());
        cv.put("message_external_id", message.getExternalId());
        cv.put("local_transient_id", message.getLocalTransientId());
        // A null mime type or channel type is stored as SQL NULL rather than as the text null.
        cv.put("mime_type", message.getMimeType() != null ? message.getMimeType().toString() : null);
        cv.put("channel_type", message.getChannelType() != null ? message.getChannelType().toString() : null);

        // insertRow uses CONFLICT_FAIL and returns -2 when the insert throws, so a duplicate
        // message_uuid or a repeated thread, external id and channel triple comes back as a
        // negative id instead of an exception.
        messageId = insertRow("messages", cv);

        // Previews are saved only after the row exists, because each preview stores the message's
        // _id and its foreign key needs that row; a failing preview does not undo the message.
        if (messageId >= 0) {
            message.setId(messageId);
            message.setThreadId(threadId);

            long id = message.getId();
            final PreviewDescriptor[] previewDescriptors = message.getPreviews();
            if (previewDescriptors != null) {
                for (final PreviewDescriptor previewDescriptor : previewDescriptors) {
                    savePreview(id, previewDescriptor);
                }
            }
        }

        return messageId;
    }

	/**
	 * Updates all threads in the list.
	 * @param threads The threads to update
	 *
	 * @return Number of rows affected
	 */
	public static int updateThreads(List<ThreadDescriptor> threads) {
		checkNotMainThread();

		SQLiteDatabase database = getInstance().getWritableDatabase();
		int updated = 0;
		try {
			ContentValues cv = new ContentValues();
			for(ThreadDescriptor thread : threads) {
				cv.clear();

                if (thread.hasLastMessageSnippet()) {
                    cv.put("last_message_snippet", thread.getLastMessageSnippet());
                }

				if (StringUtils.isNotBlank(thread.getChatTitle())) {
					cv.put("chat_title", thread.getChatTitle());
				}
				cv.put("last_sent_message_uuid", thread.getLastSentMessageUuid());
				cv.put("archived", thread.isArchived() ? 1 : 0);

				Integer groupOwner = thread.getGroupOwner();
				if(groupOwner != null) {
					cv.put("group_owner", groupOwner);
				}

				cv.put("cover_photo_uri", thread.getCoverPhotoUri());
				cv.put("message_channel_address", thread.getAddress());
				cv.put("unread_message_count", thread.getUnreadMessageCount());
				cv.put("is_muted", thread.isMuted() ? 1 : 0);
				cv.put("force_sms", thread.isSmsMmsForced() ? 1 : 0);
				cv.put("is_group_closed", thread.isGroupClosed() ? 1 : 0);
				cv.put("channel_type", thread.getChannelType().toString());
				cv.put("last_modified", thread.getLastModifiedDate());

				long threadId = thread.getId();
				long rows = 0;
				if (cv.size() > 0) {
					rows = database.update("threads", cv, "_id=" + threadId, null);
				}

				if (rows > 0) {
					updated++;
				}
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		}

		return updated;
	}

    /**
     * Batch form of insertMessageRow for messages whose thread ids are already set. insertOrThrow
     * throws on any constraint clash and the catch sits outside the loop, so the first duplicate
     * ends the batch: earlier rows and their previews stay stored and the return value counts
     * them. No transaction wraps the loop.
     */
    public int insertMessages(List<MessageDescriptor> messages) {
		checkNotMainThread();

        SQLiteDatabase database = getInstance().getWritableDatabase();
        int inserted = 0;
        try {
            ContentValues cv = new ContentValues();
            for(MessageDescriptor msg : messages) {
                cv.clear();
                long messageId = msg.getId();

                if(messageId != -1) {
                    cv.put("_id", messageId);
                }
                cv.put("thread_id", msg.getThreadId());
                cv.put("message_uuid", msg.getMessageUuid());
                cv.put("outgoing", msg.isOutgoing() ? 1 : 0);
                cv.put("creation_date", msg.getCreationTime());
                cv.put("delivery_status", msg.getDeliveryStatus().name());
                cv.put("message_type", msg.getType().name());
                cv.put("flags", msg.getFlags());
                cv.put("sender_username", msg.getSenderUsername());
                cv.put("searchable_content", msg.getSearchableContent());
                cv.put("message_data", msg.toDatabaseBlob());
                cv.put("channel_address", msg.getAddress());
                cv.put("message_external_id", msg.getExternalId());
                cv.put("local_transient_id", msg.getLocalTransientId());
                cv.put("mime_type", msg.getMimeType() != null ? msg.getMimeType().toString() : null);
                cv.put("channel_type", msg.getChannelType() != null ? msg.getChannelType().toString() : null);
                long rowId = database.insertOrThrow("messages", null, cv);

                if (rowId < 0) { // the row was not inserted
                    msg.clearFlag(2);
                } else {
                    ++inserted;
                    // Unlike insertMessageRow, only the id is written back; the thread id was
                    // taken from the message itself.
                    msg.setId(rowId);
                    long id = msg.getId();
                    final PreviewDescriptor[] previewDescriptors = msg.getPreviews();
                    if (previewDescriptors != null) {
                        for (final PreviewDescriptor previewDescriptor : previewDescriptors) {
                            savePreview(id, previewDescriptor);
                        }
                    }
                }
            }
        } catch (Exception e) {
			Logger.error(LOG_TAG, e);
		}
        return inserted;
    }

    /**
     * -2 is the result when insertWithOnConflict throws (CONFLICT_FAIL raises a constraint
     * exception on a clash), so callers treat any negative value as not inserted.
     */
    private long insertRow(String table, ContentValues cv) {
		checkNotMainThread();

        getWritableDatabase();
        long lastInsertId = -2;

        try {
            SQLiteDatabase db = getWritableDatabase();
            lastInsertId = db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_FAIL);
        } catch (Exception e) {
            // -2 is returned when the insert throws
        }
        return lastInsertId;
    }

	/**
	 * Saves the preview for the given message.
	 * @param previewDescriptor Preview to save
	 * @return true if saved, false if the preview could not be serialized
	 */
	public boolean savePreview(long messageId, PreviewDescriptor previewDescriptor) {
		checkNotMainThread();

		if (previewDescriptor == null) {
			throw new IllegalArgumentException("null preview");
		}

		try {
			final ContentValues values = new ContentValues();
			values.put("preview_data", previewDescriptor.toByteArray());
			values.put("message_id", messageId);
			values.put("generated", previewDescriptor.isGenerated() ? 1 : 0);
			values.put("preview_type", previewDescriptor.getType().name());
			values.put("file_name", previewDescriptor.getImageFileName());

			Long id = runWriteCall(db -> db.insert("previews", null, values), -1L);
			previewDescriptor.setId(id);
			previewDescriptor.setMessageId(messageId);
			return true;
		} catch (IOException e) {
			Logger.error(LOG_TAG, e.getCause().getMessage());
			return false;
		}
	}

	/**
	 * Find thread for given attributes.
	 *
	 * @param thread
	 * @return The ID of the thread descriptor or -1 if it can't be found.
	 */
	public long ensureThreadId(ThreadDescriptor thread) {
		checkNotMainThread();

		long threadId = thread.getId();
		if(threadId == -1) {
			if(thread.isGroup()) {
				threadId = getThreadIdByGroupId(thread.getGroupId());
			} else {
				threadId = getThreadId(thread.getAddress(), thread.getChannelType());
			}
			thread.setId(threadId);
		}

		return threadId;
	}

	/**
	 * Provides an SQL Select COUNT(*) based on the provided parameters.
	 *
	 * @param db The SQL Lite DB
	 * @param table The table containing the rows to count
	 * @param selection The selection clause
	 * @param selectionArgs The selection arguments
	 *
	 * @return The number (long) of rows from the given table matching the given criteria.
	 *
	 */
	public static long countRows(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
		String sql = "select count(*) from " + table
				+ (!TextUtils.isEmpty(selection) ? " where " + selection : "");
		return DatabaseUtils.longForQuery(db, sql, selectionArgs);
	}

	/**
	 * Loads messages with their previews from a messages LEFT JOIN previews query, so a message
	 * with n previews comes back as n rows and one without previews as a single row with null
	 * preview columns. Filters are ANDed: thread (skipped for -1), id below lowerID, creation date
	 * above maxInsertTime, and delivery status.
	 */
	public ArrayList<MessageDescriptor> loadMessages(long threadId, MessageDeliveryStatus[] deliveryStatuses, long lowerID, int numberOfMessages, long maxInsertTime) {
		checkNotMainThread();
		final long start = System.currentTimeMillis();

		ArrayList<MessageDescriptor> messages = new ArrayList<MessageDescriptor>();

		final SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;

		final StringBuilder sb = new StringBuilder();
		// Example: threadId 7, lowerID 120 and numberOfMessages 20 with no other filter give the
		// clause thread_id=7 AND messages._id<120, sorted by _id DESC with LIMIT 20; the reversal
		// at the end then returns those rows oldest first.
		if(threadId != -1) {
			sb.append("thread_id").append('=').append(threadId);
		}
		if(lowerID > 0) {
			if(sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append("messages._id").append('<').append(lowerID);
		}
		if(maxInsertTime > 0) {
			if(sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append("messages.creation_date").append('>').append(maxInsertTime);
		}
		if (deliveryStatuses != null && deliveryStatuses.length > 0) {
			if(sb.length() > 0) {
				sb.append(" AND ");
			}

			sb.append("delivery_status");
			// One status becomes an equality test and several an IN list, e.g. two statuses give
			// delivery_status IN ('A', 'B') with their enum names; the names come from the enum,
			// so they are quoted and pasted in directly.
			if (deliveryStatuses.length == 1) {
				sb.append("='").append(deliveryStatuses[0].name()).append("'");
			} else {
				sb.append(" IN (");
				boolean first = true;
				for(MessageDeliveryStatus status : deliveryStatuses) {
					if(!first) {
						sb.append(", ");
					} else {
						first = false;
					}
					sb.append("'").append(status.name()).append("'");
				}
				sb.append(")");
			}
		}

		// The LIMIT counts joined rows, not messages: a message with three previews uses three of
		// them, so a page can hold fewer messages than numberOfMessages and the oldest message on
		// it may come back with only some of its previews.
		final String limitString = numberOfMessages > 0 ?
				Integer.toString(numberOfMessages) : null;

		// Paging (an upper id bound or a limit) sorts newest first so LIMIT keeps the most recent
		// rows, and the list is reversed at the end; with neither, all matching rows are read
		// oldest first and left in that order.
		final boolean reverseIfNotLoadingAllMessages = lowerID > 0 || numberOfMessages > 0;

		final String sortOrder = reverseIfNotLoadingAllMessages ?
				"messages._id DESC" :
				"messages._id ASC";

		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("messages LEFT JOIN previews ON messages._id=previews.message_id");
			qb.appendWhere(sb.toString());

			final long processingStarted = System.currentTimeMillis();
			cursor = qb.query(
					db,
					MessageJoinColumns.COLUMNS,
					null,
					null,
					null,
					null,
					sortOrder,
					limitString);

			// false means no rows; the method then returns the empty list and the finally block
			// still closes the cursor.
			boolean result = cursor.moveToFirst();

			Logger.debug(LOG_TAG, "query to load all messages took " + (System.currentTimeMillis() - processingStarted) + " millis. cursor has: " + cursor.getCount() + " rows.");

			if(result) {
				MessageDescriptor currentMessage = null;
				String sender = null;
				String threadTitle = "";
				// The thread's chat title is the last-resort sender name; with threadId -1 no row
				// has that id, so the title stays empty.
				ThreadDescriptor thread = getThreadById(threadId);
				if (thread != null) {
					threadTitle = thread.getChatTitle();
				}
				final List<PreviewDescriptor> previews = new ArrayList<>();
				// Rows of one message are adjacent because the sort is by messages._id; a new id
				// closes the previous message by attaching the previews collected for it.
				do {
					try {
						long messageId = cursor.getLong(0);

						if (currentMessage == null || currentMessage.getId() != messageId) {
							if (previews.size() > 0) {
								// add previous preview to message
								PreviewDescriptor[] previewDescriptors = new PreviewDescriptor[previews.size()];
								previews.toArray(previewDescriptors);
								currentMessage.setPreviews(previewDescriptors);
								previews.clear();
							}

							// Positions are read against MessageJoinColumns.COLUMNS: 9 as the data
							// blob, 6 the type name, 23 the mime type, 3 the outgoing flag, 7 the
							// sender and 24 the channel type. Reordering that array needs matching
							// changes here and in loadLastMessage.
							byte[] messageData = cursor.getBlob(9);
							MessageType messageType = MessageType.valueOf(cursor.getString(6));
							final String mimeString = cursor.getString(23);
							final ContentType contentType = StringUtils.isNotBlank(mimeString) ?
									ContentType.fromName(mimeString) : null;

							final boolean outgoing = cursor.getInt(3) == 1;
							// Outgoing messages get no sender uuid, so the factory builds them
							// without one.
							String senderUuid = outgoing ? null : cursor.getString(7);
							long dbThreadId = cursor.getLong(1);
							currentMessage = MessageFactory.createMessage(
									messageData, senderUuid, cursor.getString(12), messageType, contentType);

							currentMessage.setThreadId(dbThreadId);
							currentMessage.setId(messageId);
							currentMessage.setMessageUuid(cursor.getString(2));
							currentMessage.setCreationTime(cursor.getLong(4));
							currentMessage.setDeliveryStatus(MessageDeliveryStatus.valueOf(cursor.getString(5))
							);
							currentMessage.setFlags(cursor.getInt(10));
							currentMessage.setLocalTransientId(cursor.getLong(20));
							if(!cursor.isNull(21)) {
								currentMessage.setExternalId(cursor.getLong(21));
							}
							currentMessage.setMimeType(contentType);
							currentMessage.setChannelType(ChannelType.valueOf(cursor.getString(24).toUpperCase()));

							// Incoming messages get a display name. sender carries over between
							// rows: in a one-to-one INVI thread it is looked up once, while a
							// group thread or an unknown thread looks it up for every message
							// because senders differ. For phone channels it is looked up once per
							// call, or per message when no thread id was given.
							if(!currentMessage.isOutgoing()) {
								if (currentMessage.getChannelType() == ChannelType.INVI) {
									if (sender == null || thread == null || thread.isGroup()) {
                                        sender = getDisplayNameByUuid(currentMessage.getSenderUsername());
										if (StringUtils.isBlank(sender)) {
											sender = getPhoneByUuid(currentMessage.getAddress());
										}
									}
								} else {
									if (sender == null || threadId == -1) {
										sender = getDisplayNameByNormalizedPhone(ContactsHelper.normalizePhone(currentMessage.getAddress()));
										if (StringUtils.isBlank(sender)) {
											sender = currentMessage.getAddress();
										}
									}
								}
								// Last fallbacks: uuid 28, which insertSupportContact stores as
								// the support contact, gets that contact's fixed name; otherwise
								// the thread title, and when that is blank, UNKNOWN.
								if (StringUtils.isBlank(sender)) {
									if (currentMessage.getSenderUsername().compareTo("28") == 0) {
										sender = "Tracy from invi";
									} else {
										if (StringUtils.isBlank(threadTitle)) {
											sender = "UNKNOWN";
										} else {
											sender = threadTitle;
										}
									}
								}
								currentMessage.setSenderDisplayName(sender);
							}

							messages.add(currentMessage);
						}

						// Preview columns are null on rows where the LEFT JOIN found no preview;
						// 19 is read as the preview blob, 13 as its id, 16 its type, 15 the
						// generated flag and 22 the file name.
						byte[] previewData = cursor.getBlob(19);
						if (previewData != null) {
							long id = cursor.getLong(13);
							PreviewDescriptor previewDescriptor = PreviewDescriptor.fromByteArray(
									currentMessage, PreviewType.valueOf(cursor.getString(16)), previewData);
							previewDescriptor.setId(id);
							previewDescriptor.setMessageId(messageId);
							previewDescriptor.setGenerated(cursor.getInt(15) == 1);
							previewDescriptor.setImageFileName(cursor.getString(22));
							previews.add(previewDescriptor);
						}
					} catch (Exception e) {
						Logger.error(LOG_TAG, e);
						// proceed with the next message
					}
				} while(cursor.moveToNext());

				// The last message's previews are attached here, since no later row with a new id
				// triggers that inside the loop.
				if (previews.size() > 0) {
					PreviewDescriptor[] previewDescriptors = new PreviewDescriptor[previews.size()];
					previews.toArray(previewDescriptors);
					currentMessage.setPreviews(previewDescriptors);
				}
			} else {
				return messages;
			}

			if(reverseIfNotLoadingAllMessages) {
				Collections.reverse(messages);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		Logger.debug(LOG_TAG, "Total time to load "+messages.size()+" messages took "+(System.currentTimeMillis() - start)+"ms");

		return messages;
	}

    /**
     * Reads the newest message of a thread (or of all threads for -1) through the same join as
     * loadMessages, sorted by _id DESC with LIMIT 1. The limit applies to joined rows, so at most
     * one preview is attached even when the message has more. Returns null when there is no
     * message or when reading the row throws.
     */
    public MessageDescriptor loadLastMessage(long threadId) {
		checkNotMainThread();
		final long start = System.currentTimeMillis();

		final SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;

		final StringBuilder sb = new StringBuilder();
		if(threadId != -1) {
			sb.append("thread_id").append('=').append(threadId);
		}
		MessageDescriptor result = null;
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("messages LEFT JOIN previews ON messages._id=previews.message_id");
			qb.appendWhere(sb.toString());

			final String limitString = Integer.toString(1);
			final String sortOrder = "messages._id DESC";

			final long processingStarted = System.currentTimeMillis();
			cursor = qb.query(
					db,
					MessageJoinColumns.COLUMNS,
					null,
					null,
					null,
					null,
					sortOrder,
					limitString);

			boolean loadedSomeMessages = cursor.moveToFirst();
			if (cursor != null) {
				Logger.debug(LOG_TAG, "query took " + (System.currentTimeMillis() - processingStarted) +
						" millis. cursor has: " + cursor.getCount() + " rows.");
			}

			if(!loadedSomeMessages) {
				return null;
			}

			// the thread title is the fallback sender name
			String sender = "";
			ThreadDescriptor thread = getThreadById(threadId);
			if (thread != null) {
				sender = thread.getChatTitle();
			}

			final List<PreviewDescriptor> previews = new ArrayList<PreviewDescriptor>();
			// The do-while ends with break, so only the first row is ever read.
			do {
				long messageId = cursor.getLong(0);

				byte[] messageData = cursor.getBlob(9);
				MessageType messageType = MessageType.valueOf(cursor.getString(6));
				final String mimeString = cursor.getString(23);
				final ContentType contentType = StringUtils.isNotBlank(mimeString) ?
						ContentType.fromName(mimeString) : null;

				final boolean outgoing = cursor.getInt(3) == 1;
				String senderUuid = outgoing ? null : cursor.getString(7);
				long dbThreadId = cursor.getLong(1);
				MessageDescriptor currentMessage = MessageFactory.createMessage(
						messageData, senderUuid, cursor.getString(12), messageType, contentType);
				result = currentMessage;
				currentMessage.setThreadId(dbThreadId);
				currentMessage.setId(messageId);
				currentMessage.setMessageUuid(cursor.getString(2));
				currentMessage.setCreationTime(cursor.getLong(4));
				currentMessage.setDeliveryStatus(MessageDeliveryStatus.valueOf(cursor.getString(5)));
				currentMessage.setFlags(cursor.getInt(10));
				currentMessage.setLocalTransientId(cursor.getLong(20));
				if(!cursor.isNull(21)) {
					currentMessage.setExternalId(cursor.getLong(21));
				}
				currentMessage.setMimeType(contentType);

				currentMessage.setChannelType(ChannelType.valueOf(cursor.getString(24).toUpperCase()));

				// Unlike loadMessages, the name is looked up directly for this one message: INVI
				// by sender uuid and then by the uuid's phone, other channels by contact name and
				// then the raw address. Only when all are blank do the support name for uuid 28,
				// the thread title or UNKNOWN apply, in that order.
				if(!currentMessage.isOutgoing()) {
					String name;
					if (currentMessage.getChannelType() == ChannelType.INVI) {
						name = getDisplayNameByUuid(currentMessage.getSenderUsername());
						if (StringUtils.isBlank(name)) {
							name = getPhoneByUuid(currentMessage.getAddress());
						}
					} else {
						name = getDisplayNameByNormalizedPhone(ContactsHelper.normalizePhone(currentMessage.getAddress()));
						if (StringUtils.isBlank(name)) {
							name = currentMessage.getAddress();
						}
					}
					if (StringUtils.isBlank(name)) {
						if (currentMessage.getSenderUsername().compareTo("28") == 0) {
							sender = "Tracy from invi";
						} else {
							if (StringUtils.isBlank(sender)) {
								sender = "UNKNOWN";
							}
						}
					} else {
						sender = name;
					}
					currentMessage.setSenderDisplayName(sender);
				}
				byte[] previewData = cursor.getBlob(19);
				if (previewData != null) {
					long id = cursor.getLong(13);
					PreviewDescriptor previewDescriptor = PreviewDescriptor.fromByteArray(
							currentMessage, PreviewType.valueOf(cursor.getString(16)), previewData);
					previewDescriptor.setId(id);
					previewDescriptor.setMessageId(messageId);
					previewDescriptor.setGenerated(cursor.getInt(15) == 1);
					previewDescriptor.setImageFileName(cursor.getString(22));
					previews.add(previewDescriptor);
				}

				if (previews.size() > 0) {
					PreviewDescriptor[] previewDescriptors = new PreviewDescriptor[previews.size()];
					previews.toArray(previewDescriptors);
					currentMessage.setPreviews(previewDescriptors);
					previews.clear();
				}

				break;

			} while(cursor.moveToNext());

		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		if(cursor != null) {
			Logger.debug(LOG_TAG, "Total time to load last message took " + (System.currentTimeMillis() - start) +
					" millis. cursor has: " + cursor.getCount() + " rows.");
		}

		return result;
	}

    /**
     * Upserts a contacts row for the user. Blank fields are left out through putIfNotEmpty, so
     * they never overwrite stored values; lookup_key gets the current time in milliseconds and
     * channel_type is always written. The insert ignores conflicts (an existing normalized phone
     * or a missing NOT NULL value) and the update that follows refreshes the matching row.
     * Exceptions are logged, not thrown.
     */
    public void saveUser(UserDescriptor user) {
        checkNotMainThread();

        SQLiteDatabase database = getInstance().getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();

            String phoneNormalized = ContactsHelper.normalizePhone(user.phone);
            cv.clear();
            putIfNotEmpty(cv, "invi_uuid", user.getUserName());
            putIfNotEmpty(cv, "phone_number", user.phone);
			putIfNotEmpty(cv, "phone_number_normalized", phoneNormalized);
            putIfNotEmpty(cv, "display_name", user.displayName);
            putIfNotEmpty(cv, "photo_uri", user.getCoverPhotoUri());
            putIfNotEmpty(cv, "thumbnail_uri", user.getChatPhotoUri());
            cv.put("lookup_key", System.currentTimeMillis());
            cv.put("channel_type", user.getChannelType().toString());

			String whereClause;
			String[] whereArgs;
            // A user without a uuid is matched on its raw phone_number, one with a uuid on
            // invi_uuid.
            if (StringUtils.isBlank(user.getUserName())) {
				whereClause = String.format("%s = ?", "phone_number");
				whereArgs = new String[]{user.phone};
            } else {
				whereClause = String.format("%s = ?", "invi_uuid");
				whereArgs = new String[]{user.getUserName()};
            }

			database.insertWithOnConflict("contacts", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			// The name cache is refreshed under the normalized phone even before the row is
			// written, so the next getDisplayNameByNormalizedPhone returns this name without a
			// query.
			getContactCache().nameCache.put(phoneNormalized, user.displayName);
			int rows = database.update("contacts", cv, whereClause, whereArgs);
			// When the first key matched nothing, the update is retried with the other key:
			// invi_uuid when the user had no uuid, phone_number when it had one.
			if (rows == 0) {
				if (StringUtils.isBlank(user.getUserName())) {
					whereClause = String.format("%s = ?", "invi_uuid");
					whereArgs = new String[]{user.getUserName()};
				} else {
					whereClause = String.format("%s = ?", "phone_number");
					whereArgs = new String[]{user.phone};
				}
				database.update("contacts", cv, whereClause, whereArgs);
			}
        } catch (Exception e) {
			Logger.error(LOG_TAG, e);
        }
    }

	/**
	 * Passing the uuid makes readUser use it as the username instead of the column value.
	 */
	public UserDescriptor getUserByUuid(String uuid) {
		return queryUser(
				String.format("%s = ?", "invi_uuid"),
				new String[]{uuid}, uuid);
	}

	/**
	 * No uuid is passed, so the username comes from the row's invi_uuid, which is null for a
	 * phone-only contact.
	 */
	public UserDescriptor getUserByNormalizedPhone(String normalizedPhone) {
		return queryUser(
				String.format("%s = ?", "phone_number_normalized"),
				new String[]{normalizedPhone}, null);
	}

	/**
	 * Reads through runWriteCall with the readable database, so any query or parsing exception is
	 * logged and turned into null, the same result as no match.
	 */
	private UserDescriptor queryUser(String selection, String[] selectionArgs, @Nullable String uuid) {
		checkNotMainThread();

		String[] projection = {
				"display_name",
				"phone_number",
				"invi_uuid",
				"photo_uri",
				"channel_type",
				"thumbnail_uri"
		};

		Converter<SQLiteDatabase, UserDescriptor> converter = db -> readUser(projection, selection, selectionArgs, uuid, db);
		return runWriteCall(getReadableDatabase(), converter, null);
	}

	/**
	 * Builds a descriptor from the first matching contacts row, or returns null when none matches.
	 * Columns are found by name, so every column read here must be in the projection queryUser
	 * passes.
	 */
	private static UserDescriptor readUser(String[] projection, String selection, String[] selectionArgs, String uuid, SQLiteDatabase db) {
		UserDescriptor user = null;
		Cursor cursor = db.query("contacts", projection, selection,
				selectionArgs, null, null, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				user = new UserDescriptor();
				user.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
				user.phone = cursor.getString(cursor.getColumnIndex("phone_number"));
				user.username = uuid == null ?
						cursor.getString(cursor.getColumnIndex("invi_uuid")) :
						uuid;
				user.setCoverPhotoUri(cursor.getString(cursor.getColumnIndex("photo_uri")));
				user.setChatPhotoUri(cursor.getString(cursor.getColumnIndex("thumbnail_uri")));

				String channel = cursor.getString(cursor.getColumnIndex("channel_type"));
				// A row without channel_type is read as SMS and the gap is logged to Crashlytics,
				// so valueOf is never handed an empty string.
				if(StringUtils.isEmpty(channel)) {
					// no channel stored: fall back to SMS
					Crashlytics.log(Log.WARN, LOG_TAG, String.format("Channel is '" + channel + "' for user '%s'. Assuming SMS...", user.displayName));
					channel = ChannelType.SMS.toString();
				}
				user.setChannelType(ChannelType.valueOf(channel.toUpperCase()));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return user;
	}

	/**
	 * Cache first, then the contacts table. Only non-null names are cached, so a number without a
	 * contact is queried again on every call, while a key present with a null value (saveUser can
	 * store one) returns null without a query. Query errors are logged by runWriteCall and give
	 * null.
	 */
	public String getDisplayNameByNormalizedPhone(String phone) {
		checkNotMainThread();

		final String[] projection = {"display_name"};
		final String selection = String.format("%s = ?", "phone_number_normalized");
		final String[] selectionArgs = {phone};
		final AbstractCache<String, String> cache = getContactCache().nameCache;
		Converter<SQLiteDatabase, String> converter = db -> {
			Cursor cursor = db.query("contacts", projection,
					selection, selectionArgs, null, null, null);

			String name = null;
			if (cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex("display_name"));
			}

			cursor.close();
			return name;
		};

		String name;
		if (cache.containsKey(phone)) {
			name = cache.get(phone);
		} else {
			name = runWriteCall(getReadableDatabase(), converter, null);
			if(name != null)
				cache.put(phone, name);
		}
		return name;
	}

	/**
	 * Skips null, empty and whitespace-only values and reports whether the key was set, so values
	 * built with it leave stored columns untouched when the new value is blank.
	 */
	public static boolean putIfNotEmpty(ContentValues cv, String key, String value) {
		if (StringUtils.isNotBlank(value)) {
			cv.put(key, value);
			return true;
		}
		return false;
	}

    /**
     * Static and uncached: each call queries contacts by invi_uuid and returns the first row's
     * display name, or null; it goes through getInstance, so init must have run.
     */
    public static String getDisplayNameByUuid(String uuid) {
		checkNotMainThread();

        String result = null;
        SQLiteDatabase db = getInstance().getReadableDatabase();
        Cursor cursor = null;
        try {
			cursor = db.query("contacts",
					new String[]{"display_name"},
					String.format("%s = ?", "invi_uuid"),
					new String[]{uuid}, null, null, null);

            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("display_name"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same lookup as getDisplayNameByUuid, returning the raw phone_number column instead.
     */
    public static String getPhoneByUuid(String uuid) {
		checkNotMainThread();

        String result = null;
        SQLiteDatabase db = getInstance().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("contacts",
                    new String[] { "phone_number" },
                    String.format("%s = ?", "invi_uuid"),
                    new String[]{uuid}, null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("phone_number"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

	/**
	 * Cache first; on a miss it queries and caches the result even when that is null, so a uuid
	 * without a contact returns null from the cache on later calls. findInviToSmsThreadId uses
	 * this to map a uuid to its SMS thread.
	 */
	public String getNormalizedPhoneByUuid(String uuid) {
		String normalized;
		if (getContactCache().phoneCache.containsKey(uuid)) {
			normalized = getContactCache().phoneCache.get(uuid);
		} else {
			checkNotMainThread();

			SQLiteDatabase db = getInstance().getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("contacts",
						new String[]{"phone_number_normalized"},
						String.format("%s = ?", "invi_uuid"),
						new String[]{uuid}, null, null, null);
				if (cursor.moveToFirst()) {
					normalized = cursor.getString(cursor.getColumnIndex("phone_number_normalized"));
				} else {
					normalized = null;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			getContactCache().phoneCache.put(uuid, normalized);
		}
		return normalized;
	}

	/**
	 * Maps a normalized phone back to the phone_number stored with it; uncached.
	 */
	public static String getPhoneByNormalizedPhone(String phone) {
		checkNotMainThread();

		String result = null;
		SQLiteDatabase db = getInstance().getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("contacts",
					new String[] { "phone_number" },
					String.format("%s = ?", "phone_number_normalized"),
					new String[]{ phone }, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("phone_number"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns the uuid linked to a normalized phone, or null; a blank phone returns null without
	 * querying.
	 */
	private static String getUuidByNormalizedPhone(String phone) {
		checkNotMainThread();

        String result = null;
        if (!StringUtils.isBlank(phone)) {

            SQLiteDatabase db = getInstance().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("contacts",
                        new String[]{"invi_uuid"},
                        String.format("%s = ?", "phone_number_normalized"),
                        new String[]{phone}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("invi_uuid"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Replaces the thread's member list with the group_members rows for its group id, joined to
     * contacts by uid so each member gets a name and photos; a member without a contacts row keeps
     * null for those. Returns false and leaves the list untouched when the group has no rows.
     * threadFromCursor calls this, so each group thread read costs one more query.
     */
    private static boolean loadGroupMembers(ThreadDescriptor thread) {
		checkNotMainThread();

        SQLiteDatabase db = getInstance().getReadableDatabase();
        boolean result = false;
        if (db != null) {
            Cursor cursor = null;
            try {
				String[] args = new String[]{ thread.getGroupId().toString() };
                cursor = db.query("group_members LEFT JOIN contacts ON group_members.invi_uid=contacts.invi_uuid",
						GroupMemberColumns.COLUMNS,
                        "group_id = ?",
						args,
                        null,
                        null,
                        null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final int uuidIndex = cursor.getColumnIndex("invi_uid");
                        final int phoneIndex = cursor.getColumnIndex("phone_number");
                        final int displayNameIndex = cursor.getColumnIndex("display_name");
                        final int thumbnailIndex = cursor.getColumnIndex("thumbnail_uri");
                        final int photoNameIndex = cursor.getColumnIndex("photo_uri");

                        ArrayList<UserDescriptor> members = new ArrayList<UserDescriptor>();
                        do {
                            UserDescriptor member = new UserDescriptor();
                            member.username = cursor.getString(uuidIndex);
                            member.phone = cursor.getString(phoneIndex);
                            member.displayName = cursor.getString(displayNameIndex);
                            member.setChatPhotoUri(cursor.getString(thumbnailIndex));
                            member.setCoverPhotoUri(cursor.getString(photoNameIndex));
							member.setChannelType(ChannelType.INVI); // group members are always treated as invi users
                            members.add(member);
                        }
                        while (cursor.moveToNext());

                        thread.setGroupMembers(members);
                        result = true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Reads contacts sorted case-insensitively by display name. includeOnlyInviUsers wins over
     * fromDevice: the first keeps rows with a uuid, the second device rows, and with neither every
     * row is read. In the loop, includeUsersFromInvi drops the row whose uuid equals the username
     * in Settings.account, and discardSupport drops uuid 28.
     */
    public List<UserDescriptor> loadContacts(boolean includeUsersFromInvi, boolean discardSupport, boolean includeOnlyInviUsers, boolean fromDevice) {
		checkNotMainThread();

        List<UserDescriptor> users = new ArrayList<UserDescriptor>();
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
				String selection = includeOnlyInviUsers ?
						"invi_uuid IS NOT NULL" :
						fromDevice ? "from_device =1" :
						null;

                cursor = db.query("contacts",
                        new String[] {
                                "invi_uuid", "display_name",
                                "phone_number", "channel_type",
                                "photo_uri", "thumbnail_uri" },
						selection,
                        null,
                        null,
                        null,
                        "display_name COLLATE NOCASE ASC");

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final int uuidIndex = cursor.getColumnIndex("invi_uuid");
                        final int displayNameIndex = cursor.getColumnIndex("display_name");
                        final int coverPhotoUriNameIndex = cursor.getColumnIndex("photo_uri");
                        final int chatPhotoUriNameIndex = cursor.getColumnIndex("thumbnail_uri");
						final int channelTypeIndex = cursor.getColumnIndex("channel_type");
                        final int phoneNumberIndex = cursor.getColumnIndex("phone_number");

                        do {
                            UserDescriptor user = new UserDescriptor();
                            user.username = cursor.getString(uuidIndex);
                            if (user.username != null && (includeUsersFromInvi && Settings.account.getUsername().equals(user.username) ||
									discardSupport && user.username.equals("28"))) {
                                // continue inside a do-while jumps to the moveToNext condition, so
                                // the skipped row is not added and reading goes on.
                                continue;
                            }
                            user.displayName = cursor.getString(displayNameIndex);
                            user.setCoverPhotoUri(cursor.getString(coverPhotoUriNameIndex));
                            user.setChatPhotoUri(cursor.getString(chatPhotoUriNameIndex));
							user.phone = cursor.getString(phoneNumberIndex);
							user.setChannelType(ChannelType.valueOf(cursor.getString(channelTypeIndex).toUpperCase()));
                            users.add(user);
                        }
                        while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return users;
    }

	/**
	 * Takes the database as a parameter because it runs inside onUpgrade through
	 * migrateContactsTable, where asking the helper for its database again would be a recursive
	 * open that SQLiteOpenHelper refuses. Returns the rows whose phone_number_normalized is still
	 * null.
	 */
	private static List<UserDescriptor> loadUnnormalizedContacts(SQLiteDatabase db) {
		checkNotMainThread();
		List<UserDescriptor> users = new ArrayList<>();

		if (db != null) {
			Cursor cursor = null;
			try {
				String selection = "phone_number_normalized IS NULL";

				cursor = db.query("contacts",
						new String[] {
								"invi_uuid", "display_name",
								"phone_number", "channel_type",
								"thumbnail_uri" },
						selection,
						null,
						null,
						null,
						"display_name COLLATE NOCASE ASC");

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						final int uuidIndex = cursor.getColumnIndex("invi_uuid");
						final int displayNameIndex = cursor.getColumnIndex("display_name");
						final int chatPhotoUriNameIndex = cursor.getColumnIndex("thumbnail_uri");
						final int channelTypeIndex = cursor.getColumnIndex("channel_type");
						final int phoneNumberIndex = cursor.getColumnIndex("phone_number");

						do {
							UserDescriptor user = new UserDescriptor();
							user.username = cursor.getString(uuidIndex);
							user.displayName = cursor.getString(displayNameIndex);
							user.setChatPhotoUri(cursor.getString(chatPhotoUriNameIndex));
							user.phone = cursor.getString(phoneNumberIndex);
							user.setChannelType(ChannelType.valueOf(cursor.getString(channelTypeIndex).toUpperCase()));
							users.add(user);
						}
						while (cursor.moveToNext());
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return users;
	}

    /**
     * @param address - uuid or normalized phone of the thread
     * @return The thread for the given address, or null if there is none
     */
   	public ThreadDescriptor getThreadByAddress(String address) {
        checkNotMainThread();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        ThreadDescriptor result = null;
        try {
            cursor = db.query("threads LEFT JOIN contacts ON (threads.message_channel_address=contacts.invi_uuid) OR (threads.message_channel_address=contacts.phone_number_normalized)",
                    ThreadColumns.COLUMNS,
                    "message_channel_address=?",
                    new String[] { address },
                    null,
                    null,
                    null);
			if (cursor.moveToFirst()) {
                result = threadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Cache first, caching null results too. When the query throws, null is cached before the
     * exception is rethrown, so later calls for that phone return null from the cache without
     * querying.
     */
    public String getThumbnailByNormalizedPhone(String phone) {
		String result;
		if (getContactCache().chatPhotoCache.containsKey(phone)) {
			result = getContactCache().chatPhotoCache.get(phone);
		} else {
			checkNotMainThread();

			SQLiteDatabase db = getInstance().getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("contacts",
						new String[]{"thumbnail_uri"},
						String.format("%s = ?", "phone_number_normalized"),
						new String[]{phone}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex("thumbnail_uri"));
				} else {
					result = null;
				}
			} catch (Throwable e) {
				getContactCache().chatPhotoCache.put(phone, null);
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			getContactCache().chatPhotoCache.put(phone, result);
		}
		return result;
    }

    /**
     * Returns true only when exactly one row changed; an id of -1 is rejected before any database
     * work.
     */
    public boolean updateThreadCoverPhoto(long threadId, String coverPhotoUri) {
		checkNotMainThread();

        try{
            if (threadId == -1) {
                Logger.warn(LOG_TAG, "updateThreadCoverPhoto: no thread id");
                return false;
            }

            ContentValues cv = new ContentValues();
            cv.put("cover_photo_uri", coverPhotoUri);

            getWritableDatabase();
            return getWritableDatabase().updateWithOnConflict(
                    "threads",
                    cv,
                    "_id=?",
                    new String[] {String.valueOf(threadId)},
					SQLiteDatabase.CONFLICT_REPLACE) == 1;
        }
        catch (Exception e) {
			Logger.error(LOG_TAG, e);
            return false;
        }
    }

	/**
	 * Inserts any new contacts and then sets display_name on rows matching each contact's raw
	 * phone_number, all in one transaction; insertContacts gets useTransaction true so it joins
	 * this transaction instead of opening its own. There is no catch, so an exception propagates
	 * after the finally block rolls everything back.
	 */
	public void updateContactNames(List<UserDescriptor> contacts) {
		checkNotMainThread();

		SQLiteDatabase db = getWritableDatabase();

		String tableName = "contacts";
		try {
			db.beginTransaction();
			int insertions = insertContacts(contacts, true, true);
			int updates = 0;

			for (UserDescriptor contact : contacts) {
				ContentValues values = new ContentValues();
				values.put("display_name", contact.getDisplayName());

				String where = "phone_number = ?";
				String[] whereArgs = { contact.phone };
				updates += db.updateWithOnConflict(tableName, values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			if(db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Insert contacts from the device
	 * @param contacts
	 * @param fromDevice
	 * @param useTransaction If true, no transaction is started here and the caller is expected to hold one; if false, the inserts run in their own transaction.
	 *
	 * @return number of contacts inserted
	 */
    public int insertContacts(List<UserDescriptor> contacts, boolean fromDevice, boolean useTransaction) {
		checkNotMainThread();

        int result = 0;

		String tableName = "contacts";

        SQLiteDatabase db = getWritableDatabase();
        try {
            if(!useTransaction) {
                db.beginTransaction();
            }

            for (UserDescriptor contact : contacts) {
                // Contacts without a phone are skipped and not counted, since phone_number and the
                // normalized phone are NOT NULL.
                if(StringUtils.isEmpty(contact.phone)) {
                    Logger.debug(LOG_TAG, "Skipping " + contact.displayName + " (null phone number)");
                    continue;
                }

                ContentValues cv = new ContentValues();

				// The normalized phone is the UNIQUE key of contacts: when two entries normalize
				// to the same value, the second insert is ignored by CONFLICT_IGNORE and not
				// counted, and a row already stored keeps its values. A row missing a NOT NULL
				// value is ignored the same way.
				String phoneNormalized = ContactsHelper.normalizePhone(contact.phone);
                cv.put("lookup_key", contact.lookupKey);
                cv.put("phone_number", contact.phone);
				cv.put("phone_number_normalized", phoneNormalized);
                // display_name is NOT NULL, so a nameless contact is stored under its phone.
                cv.put("display_name", StringUtils.isNotBlank(contact.displayName) ? contact.displayName : contact.phone);
                cv.put("photo_uri", StringUtils.isBlank(contact.getCoverPhotoUri()) ?
                        DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri() :
						contact.getCoverPhotoUri());
                cv.put("thumbnail_uri", contact.getChatPhotoUri());
                cv.put("from_device", fromDevice ? "1" : "0");
                cv.put("channel_type", ChannelType.SMS.toString());
                // The chat photo cache is refreshed before the insert, so it takes this contact's
                // thumbnail even when the insert is ignored.
                getContactCache().chatPhotoCache.put(phoneNormalized, contact.getChatPhotoUri());
				long id = db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				if (id >= 0) {
					++result;
				}
            }

            if(!useTransaction) {
                db.setTransactionSuccessful();

            }
        } catch (Exception e) {
			// An exception ends the loop here; when this call opened its own transaction,
			// setTransactionSuccessful was skipped, so every insert made in the call is rolled
			// back while result still counts them.
			Logger.error(LOG_TAG, e.getMessage());
        } finally {
            if(!useTransaction && db.inTransaction()) {
				db.endTransaction();
            }
        }

        return result;
    }

	/**
	 * Returns the raw phone numbers of contacts not yet linked to a uuid, in table order; on a
	 * query error it logs and returns what was read so far.
	 */
	public List<String> getPhonesWithoutUuid() {
		checkNotMainThread();

		List<String> result = new ArrayList<String>();
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		String selection = String.format("%s %s", "invi_uuid", "IS NULL");
		try {
			cursor = db.query("contacts",
					new String[] { "phone_number" }, selection,
					null, null, null, null);
			if (cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex("phone_number");
				do {
					result.add(cursor.getString(index));
				} while (cursor.moveToNext());
			}
		} catch(Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * For each phone and uuid pair, marks contacts rows with that raw phone_number as INVI users
	 * carrying the uuid, then switches a matching thread over to INVI with the uuid as address.
	 * All updates share one transaction, and an exception rolls back every pair.
	 */
	public void linkContactsToUsers(Set<Map.Entry<String,String>> numbersAndUserIds) {
		checkNotMainThread();

		SQLiteDatabase db = getWritableDatabase();

		String tableName = "contacts";
		try {
			db.beginTransaction();
			int updates = 0;
			for(Map.Entry<String,String> entry : numbersAndUserIds) {
				String phone = entry.getKey();
				String uuid = entry.getValue();

				String where = String.format("%s = ?", "phone_number");
				String[] whereArgs = { phone };

				ContentValues cv = new ContentValues();
				cv.put("invi_uuid", uuid);
				cv.put("channel_type", ChannelType.INVI.toString());
				updates += db.updateWithOnConflict(tableName, cv, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);

				// update the thread if any to use invi UUID instead
				long oldThreadId = getThreadId(uuid, ChannelType.INVI);
				// Since the contacts row now holds the uuid, getThreadId can fall back from the
				// uuid to its normalized phone and find the old SMS thread; the id found is cached
				// under the INVI key for the uuid.
				if(oldThreadId != -1) {
					ThreadDescriptor thread = getThreadById(oldThreadId);
					if(thread != null) {
                        thread.setChannelType(ChannelType.INVI);
                        thread.setAddress(uuid);
						updateThread(thread);
					}
				}
			}

			db.setTransactionSuccessful();
		} finally {
			if(db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

    /**
     * Writes the fixed support contact with uuid 28 and phone 0000, replacing any row that clashes
     * on the normalized phone, then refreshes the support thread, if there is one, with the local
     * avatar when one exists. Returns false only when something throws.
     */
    public boolean insertSupportContact() {
        boolean result = true;

        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();

            cv.put("lookup_key", String.format("INVI_LOOKUP_KEY_%s", "28"));
            cv.put("display_name", "Tracy from invi");
            cv.put("invi_uuid", "28");
            cv.put("photo_uri", AvatarUtils.getUserCoverPhotoUri("28"));
            cv.put("thumbnail_uri", AvatarUtils.getUserChatPhotoUri("28"));
            cv.put("channel_type", ChannelType.INVI.toString());
            cv.put("phone_number", "0000");
			cv.put("phone_number_normalized", "0000");
            cv.put("from_device", true);
			db.insertWithOnConflict("contacts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            long supportThreadId = getThreadId("28", ChannelType.INVI);
            if(supportThreadId >= 0) {
                ThreadDescriptor thread = getThreadById(supportThreadId);
                if(thread != null) {
                    // set the support contact's image
                    if(AvatarUtils.hasLocalPhoto("28")) {
                        thread.setCoverPhotoUri(AvatarUtils.getLocalPhotoUri("28"));
                    }
                    saveOrUpdateThread(thread);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

	/**
	 * Get all cover photos for the most recent 60 threads. The result could possibly contain empty / null entries.
	 *
	 * @return List of Strings, representing cover photo urls, most recently modified thread first
	 */
	public List<String> getCoverPhotos() {
		checkNotMainThread();

		final int threadThreshold = 60;
		List<String> result = new LinkedList<>();
		Cursor cursor = null;
		try {
			// Ordered by last_modified descending, so with more than 60 threads the least recently
			// modified ones are left out.
			cursor = getReadableDatabase().query(
					"threads",
					new String[]{"cover_photo_uri"},
					null,
					null,
					null,
					null,
					"last_modified DESC",
					String.valueOf(threadThreshold));

			if (cursor.moveToFirst()) {
				final int index = cursor.getColumnIndex("cover_photo_uri");
				do {
					String coverPhotoUri = cursor.getString(index);
					result.add(coverPhotoUri);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Reads threads newest first, optionally without group threads, and builds each one through
	 * threadFromCursor. Rows are filtered after the query, so the LIMIT also counts rows that are
	 * dropped and the list can be shorter than limit.
	 */
	public ArrayList<ThreadDescriptor> loadThreads(int limit, boolean excludeGroupChats) {
		checkNotMainThread();

		final long archiveTime = 0;

		ArrayList<ThreadDescriptor> localThreads = new ArrayList<>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String selection = null;
			if (archiveTime > 0) {
				selection = "last_modified<" + archiveTime;
			}
			if (excludeGroupChats) {
				selection = selection == null ? "group_id IS NULL" : selection + " AND group_id IS NULL";
			}
			String limitString = limit > 0 ? Integer.toString(limit) : null;
			final String sortOrder = "last_modified DESC";
			cursor = db.query(
					"threads LEFT JOIN contacts ON (threads.message_channel_address=contacts.invi_uuid) OR (threads.message_channel_address=contacts.phone_number_normalized)",
					ThreadColumns.COLUMNS,
					selection,
					null,
					null,
					null,
					sortOrder,
					limitString);

			if (cursor.moveToFirst()) {
				do {
					ThreadDescriptor thread = threadFromCursor(cursor);
					// Kept: rows with an address that are not archived and either have a non-zero
					// last_modified or are group threads, so a one-to-one thread with no
					// last_modified stays hidden while an empty group is shown.
					if (thread != null && !thread.isArchived() && (thread.getLastModifiedDate() > 0 || thread.isGroup())) {
						localThreads.add(thread);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return localThreads;
	}

	/**
	 * Counts every threads row, archived or not; saveMessage and updateThread report it to
	 * analytics.
	 */
	public long countThreads() {
		checkNotMainThread();

		SQLiteDatabase db = getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, "threads", null, null);
	}

	/**
	 * @param groupId
	 * @return The thread of the group, or null if there is none
	 */
	public ThreadDescriptor getThreadByGroupId(String groupId) {
		checkNotMainThread();

		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.query("threads LEFT JOIN contacts ON (threads.message_channel_address=contacts.invi_uuid) OR (threads.message_channel_address=contacts.phone_number_normalized)",
					ThreadColumns.COLUMNS,
					"group_id=?",
					new String[] { groupId }, null, null, null);
			if (cursor.moveToFirst()) {
				return threadFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	public ThreadDescriptor getThreadById(long id) {
		checkNotMainThread();

		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			// threads._id is qualified because the joined contacts table has its own _id column,
			// which would make a bare _id ambiguous.
			cursor = db.query("threads LEFT JOIN contacts ON (threads.message_channel_address=contacts.invi_uuid) OR (threads.message_channel_address=contacts.phone_number_normalized)",
					ThreadColumns.COLUMNS,
					"threads._id=" + id,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				return threadFromCursor(cursor);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Builds a descriptor from one row of the threads and contacts join, reading columns by
	 * position from ThreadColumns.COLUMNS: the thread fields first, then from_device, the raw
	 * phone and the thumbnail at 23 to 25. A row without an address is logged in full and yields
	 * null, which callers treat as not found.
	 */
	private static ThreadDescriptor threadFromCursor(Cursor cursor) {
		ThreadDescriptor thread;
		String address = cursor.getString(14);
		if (address != null && !address.isEmpty()) {
			thread = new ThreadDescriptor(address);
			thread.setId(cursor.getLong(0));
			thread.setAddress(address);
			thread.setChatTitle(cursor.getString(4));
			thread.setLastModifiedDate(cursor.getLong(5));
			thread.setLastMessageSnippet(cursor.getString(6));
			thread.setUnreadMessageCount(cursor.getInt(7));
			thread.setLastSeenString(cursor.getString(8));
			thread.setLastSentMessageUuid(cursor.getString(9));
			thread.setLastAcknowledgedMessageUuid(cursor.getString(10));
			thread.setLastAcknowledgedMessageTimeString(cursor.getString(11));
			thread.setDraft(cursor.getString(12));
			thread.setCoverPhotoUri(cursor.getString(15));
			thread.setArchived(cursor.getInt(16) == 1);

			// group_id is read as text and parsed, so a stored non-numeric value throws
			// NumberFormatException; null means a one-to-one thread.
			String groupIdString = cursor.getString(17);
			Integer groupId = groupIdString == null ? null : Integer.valueOf(groupIdString);

			thread.setGroupId(groupId);


			String groupOwnerIdString = cursor.getString(18);
			if(StringUtils.isNotBlank(groupOwnerIdString)) {
				Integer groupOwnerId = Integer.valueOf(groupOwnerIdString);
				thread.setGroupOwner(groupOwnerId);
			}
			// Group threads load their members with one more query for each thread read.
			if (thread.isGroup()) {
				loadGroupMembers(thread);
			}
			thread.setIsMuted(cursor.getInt(19) == 1);
			thread.setIsGroupClosed(cursor.getInt(20) == 1);
			thread.setChannelType(ChannelType.valueOf(cursor.getString(21).toUpperCase()));
			thread.setForceSMS(cursor.getInt(22) == 1);
			thread.setFromDevice(cursor.getInt(23) == 1);
			thread.setUnNormalizedPhone(cursor.getString(24));
			thread.setChatPhotoUri(cursor.getString(25));
		} else {
			Logger.error(LOG_TAG, "createThreadFromCursor = " + cursor.getLong(0) + " " + cursor.getString(1) + " " +
					cursor.getString(2) + " " + cursor.getString(3) + " " + cursor.getString(4) + " " + cursor.getLong(5)
					+ " " + cursor.getString(6) + " " + cursor.getInt(7) + " " + cursor.getString(8) + " " +
					cursor.getString(9) + " " + cursor.getString(10) + " " + cursor.getString(11) + " " +
					cursor.getString(12) + " " + cursor.getString(13) + " " + cursor.getString(14) + " " +
					cursor.getString(15) + " " + cursor.getInt(16) + " " + cursor.getString(17) + " "+
					cursor.getString(18) + " " + cursor.getInt(19) + " " + cursor.getInt(20) + " " +
					cursor.getString(21) + " " + cursor.getInt(22) + " " + cursor.getInt(23) + " " +
					cursor.getString(24) + " " + cursor.getString(25));
			thread = null;
		}

		return thread;
	}

	/**
	 * Returns -1 when no thread has the group id; unlike getThreadId this lookup is not cached.
	 */
	public long getThreadIdByGroupId(Integer groupId) {
		checkNotMainThread();

		Cursor cursor = null;
		long result = -1;
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.query("threads", ThreadColumns.ID_COLUMN,
					"group_id=?",
					new String[]{ groupId.toString() }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					final int index = cursor.getColumnIndex("_id");
					result = cursor.getLong(index);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 *
	 * @param address The address for which we want to get the thread
	 * @param channelType Possible null value implies INVI to support legacy messages and default.
	 *
	 * @return The ID from the database of the thread, or -1 if there is none.
	 */
	public long getThreadId(String address, ChannelType channelType) {
		checkNotMainThread();
		long threadId = -1;

		if (StringUtils.isBlank(address)) {
			return threadId;
		}

		boolean match = false;
		final String cacheKey = channelType + address;
		if(getContactCache().threadIdCache.containsKey(cacheKey)) {
			Long id = getContactCache().threadIdCache.get(cacheKey);
			// A cached null, which saveOrUpdateThread stores after a failed insert, counts as a
			// miss.
			if (id != null) {
                threadId = id;
                match = true;
            }
		}

		if(!match) {

			threadId = findStandardThreadId(address, channelType);

			if(threadId == -1) {

				if (channelType == ChannelType.SMS || channelType == ChannelType.MMS) {
					threadId = findSmsToInviThreadId(address);
				} else if (channelType == ChannelType.INVI) {
					threadId = findInviToSmsThreadId(address);
				}
			}

			// add to cache only if found threadId
			if (threadId != -1) {
				getContactCache().threadIdCache.put(cacheKey, threadId);
			}
		}

		return threadId;
	}

	/**
	 * Exact match on address and stored channel type, taking the first row when several match and
	 * -1 when none does.
	 */
	private long findStandardThreadId(String address, ChannelType channelType) {

		Cursor cursor = null;
		long result = -1;

		// null channel defaults to INVI
		channelType = channelType == null ? ChannelType.INVI : channelType;

		// if MMS use SMS
		channelType = channelType == ChannelType.MMS ? ChannelType.SMS : channelType;

		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query("threads", ThreadColumns.ID_COLUMN,
					"message_channel_address=? AND channel_type=?",
					new String[]{ address, channelType.toString() }, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Maps a phone to its linked uuid through contacts and returns that uuid's INVI thread, or -1
	 * when the phone has no uuid or the uuid has no thread.
	 */
	private long findSmsToInviThreadId(String address) {

		String uuid = getUuidByNormalizedPhone(ContactsHelper.normalizePhone(address));
		if (StringUtils.isBlank(uuid)) {
			return -1;
		}

		Cursor cursor = null;
		long result = -1;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query("threads", ThreadColumns.ID_COLUMN,
					"message_channel_address=? AND channel_type=?",
					new String[]{ uuid, ChannelType.INVI.toString() }, null, null, null);

			if (cursor.moveToFirst()) {
				result = cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Reverse of findSmsToInviThreadId: the uuid's normalized phone, from the cache or contacts,
	 * picks the SMS thread stored under it.
	 */
	private long findInviToSmsThreadId(String uuid) {

		String normalizedPhone = getNormalizedPhoneByUuid(uuid);
		if (StringUtils.isBlank(normalizedPhone)) {
			return -1;
		}

		Cursor cursor = null;
		long result = -1;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query("threads", ThreadColumns.ID_COLUMN,
					"message_channel_address=? AND channel_type=?",
					new String[]{ normalizedPhone, ChannelType.SMS.toString() }, null, null, null);

			if (cursor.moveToFirst()) {
				result = cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Update ThreadDescriptor last acknowledged message UUID and time
	 * @param messageUuid The appropriate message UUID to use
	 * @param deliveryTime The time the UUID was acknowledged
	 * @return true if successful and false otherwise
	 */
	public boolean updateLastAcknowledged(String messageUuid, long deliveryTime) {
		checkNotMainThread();

		boolean result = false;
		try {
			long threadId = getThreadIdByUuid(messageUuid);

			if (threadId == -1) {
				Logger.warn(LOG_TAG, "updateThreadLastAcknowledgedMessage: no thread for messageUuid: " + messageUuid);
				return false;
			}

			ContentValues cv = new ContentValues();
			cv.put("last_acknowledged_message_uuid", messageUuid);
			cv.put("last_acknowledged_message_time", deliveryTime);

			SQLiteDatabase db = getWritableDatabase();
			try {
				int affected = db.update("threads", cv, "_id=?",
						new String[] { Long.toString(threadId) });
				result = affected == 1;
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		}
		return result;
	}

	/**
	 * Marks the thread as read and saves its muted, force SMS and closed flags, draft, last seen time and chat title.
	 * @param thread
	 * @return The number of rows affected, or -1 if an error.
	 */
	public int updateThreadReadState(ThreadDescriptor thread) {
		checkNotMainThread();

		int result = -1;
		try {
			long id = thread.getId();
			if (id <= 0) {
				Logger.warn(LOG_TAG, "Received a thread without ID");
				return -1;
			}
			ContentValues cv = new ContentValues();

			thread.setUnreadMessageCount(0);
			cv.put("unread_message_count", 0);
			cv.put("is_muted", thread.isMuted() ? 1 : 0);
			cv.put("force_sms", thread.isSmsMmsForced() ? 1 : 0);
			cv.put("is_group_closed", thread.isGroupClosed() ? 1 : 0);
			cv.put("draft", thread.getDraft());
			cv.put("last_seen", thread.getLastSeenTime());
			cv.put("chat_title", thread.getChatTitle());

			SQLiteDatabase db = getWritableDatabase();
			try {
				result = db.update("threads", cv, "_id=?",
						new String[] { String.valueOf(id) });
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		}
		return result;
	}

    /**
     * @param thread The ThreadDescriptor containing the new values for the muted field.
     * @return true if successful and false otherwise
     */
    public boolean updateMuted(ThreadDescriptor thread) {
		checkNotMainThread();

        boolean result = false;
        try {
            long id = thread.getId();
            if (id <= 0) {
                Logger.warn(LOG_TAG, "Received a thread without ID");
                return result;
            }

            ContentValues cv = new ContentValues();
            cv.put("is_muted", thread.isMuted() ? 1 : 0);

            SQLiteDatabase db = getWritableDatabase();
            int affected = db.update("threads", cv, "_id=" + id, null);
            result = affected == 1;
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
        return result;
    }

	/**
	 * @param thread The ThreadDescriptor containing the new values for the force SMS field.
	 * @return true if successful and false otherwise
	 */
	public boolean updateForceSms(ThreadDescriptor thread) {
		checkNotMainThread();

		boolean result = false;
		try {
			long id = thread.getId();
			if (id <= 0) {
				Logger.warn(LOG_TAG, "Received a thread without ID");
				return result;
			}

			ContentValues cv = new ContentValues();
			cv.put("force_sms", thread.isSmsMmsForced() ? 1 : 0);

			SQLiteDatabase db = getWritableDatabase();
			try {
				int affected = db.update("threads", cv, "_id=" + id, null);
				result = affected == 1;
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		}
		return result;
	}

	/**
	 * Writes the snippet as it is, null included, unlike updateLastSnippet, which leaves a thread
	 * without a snippet alone.
	 */
	public boolean updateSnippet(ThreadDescriptor thread) {
		checkNotMainThread();

		boolean result = false;
		try {
			long id = thread.getId();
			if (id <= 0) {
				Logger.warn(LOG_TAG, "Received a thread without ID");
				return result;
			}

			ContentValues cv = new ContentValues();
			cv.put("last_message_snippet", thread.getLastMessageSnippet());

			SQLiteDatabase db = getWritableDatabase();
			try {
				int affected = db.update("threads", cv, "_id=" + id, null);
				result = affected == 1;
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		}
		return result;
	}

	/**
	 * Update group thread as closed
	 * @param groupId The group id to close
	 * @return true if successful and false otherwise
	 */
	public boolean closeGroup(String groupId) {
		checkNotMainThread();

		boolean result = true;
		ContentValues cv = new ContentValues();
		cv.put("is_group_closed", 1);

		SQLiteDatabase db = getWritableDatabase();
		try {
			int affected = db.update("threads", cv, "group_id=?", new String[]{ groupId });
			result = affected == 1;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Resets the unread message count of the thread.
	 * @param thread The ThreadDescriptor to mark as read.
	 * @return The number of rows affected, or -1 if an error.
	 */
	public int clearUnread(ThreadDescriptor thread) {
		checkNotMainThread();

		int result = -1;
		SQLiteDatabase db = getWritableDatabase();
		try {
			long id = thread.getId();
			if (id <= 0) {
				Logger.warn(LOG_TAG, "Received a thread without ID");
				return result;
			}
			ContentValues cv = new ContentValues();
			thread.setUnreadMessageCount(0);

			cv.put("unread_message_count", 0);
			result = db.update("threads", cv, "_id=" + id, null);
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		}
		return result;
	}

    /**
     * @param thread The ThreadDescriptor we need to save or update.
     * @return The ID of the thread, or -1 if an error occurred.
     */
    public long saveOrUpdateThread(ThreadDescriptor thread) {
		checkNotMainThread();

        long result = -1;
        try {
            ContentValues cv = new ContentValues();

            if (thread.hasLastMessageSnippet()) {
                cv.put("last_message_snippet", thread.getLastMessageSnippet());
            }
			if (StringUtils.isNotBlank(thread.getChatTitle())) {
                cv.put("chat_title", thread.getChatTitle());
            }
            cv.put("last_sent_message_uuid", thread.getLastSentMessageUuid());
            cv.put("archived", thread.isArchived() ? 1 : 0);

			Integer groupOwner = thread.getGroupOwner();
			if(groupOwner != null) {
				cv.put("group_owner", groupOwner);
			}

			cv.put("cover_photo_uri", thread.getCoverPhotoUri());
            cv.put("message_channel_address", thread.getAddress());
            cv.put("is_muted", thread.isMuted() ? 1 : 0);
			cv.put("force_sms", thread.isSmsMmsForced() ? 1 : 0);
			cv.put("is_group_closed", thread.isGroupClosed() ? 1 : 0);
			cv.put("channel_type", thread.getChannelType().toString());

			long threadId = thread.getId();
			if(threadId == -1)
			{
				threadId = ensureThreadId(thread);
			}

			SQLiteDatabase db = getWritableDatabase();
			if (threadId != -1) {

				// The id is returned even when the update below throws, since that error is only
				// logged.
				result = threadId;

				try {
					if (cv.size() > 0) {
						db.update("threads", cv, "_id=" + threadId, null);
					}
				} catch (Exception e) {
					Logger.error(LOG_TAG, e);
				}
			} else {
				try {
					// last_modified is left NULL when the descriptor has none; loadThreads reads
					// NULL as 0 and hides such a one-to-one thread.
					if(thread.getLastModifiedDate() > 0) {
						cv.put("last_modified", thread.getLastModifiedDate());
					}
					cv.put("unread_message_count", thread.getUnreadMessageCount());
					cv.put("group_id", thread.getGroupId());

					long rowId = db.insert("threads", null, cv);
					result = rowId;

					// The cache key is built as in getThreadId, so the next lookup of this thread
					// skips the query; a failed insert stores null, which getThreadId treats as a
					// miss.
					getContactCache().threadIdCache.put(thread.getChannelType() + thread.getAddress(), rowId != -1 ?
							rowId :
							null);
				} catch (Exception e) {
					Logger.error(LOG_TAG, e);
				}
			}
        } catch (Exception e) {
			Logger.error(LOG_TAG, e);
        }
        return result;
    }

	/**
	 * Updates all text and metadata related fields of the thread. Creates the thread if it has no ID yet.
	 * @param thread The ThreadDescriptor we need to save or update.
	 * @return The ID of the thread, or -1 if an error occurred.
	 */
	public long updateThread(ThreadDescriptor thread) {
		checkNotMainThread();

		long result = -1;

		long threadId = thread.getId();
		if(threadId == -1) {
			result = saveNewThread(thread);

			if(result != -1) {
	            Analytics.track("22_InboxChats","numChats",InviDatabaseHelper.getInstance().countThreads());
			}
		} else {
			// The id is the result even if the update throws; only an exception while building the
			// values gives -1.
			result = threadId;
			try {
				ContentValues cv = new ContentValues();

				if (thread.hasLastMessageSnippet()) {
					cv.put("last_message_snippet", thread.getLastMessageSnippet());
				}
				if (StringUtils.isNotBlank(thread.getChatTitle())) {
					cv.put("chat_title", thread.getChatTitle());
				}
				cv.put("last_sent_message_uuid", thread.getLastSentMessageUuid());
				cv.put("archived", thread.isArchived() ? 1 : 0);

				Integer groupOwner = thread.getGroupOwner();
				if(groupOwner != null) {
					cv.put("group_owner", groupOwner);
				}

				cv.put("cover_photo_uri", thread.getCoverPhotoUri());
				cv.put("message_channel_address", thread.getAddress());
				cv.put("unread_message_count", thread.getUnreadMessageCount());
				cv.put("is_muted", thread.isMuted() ? 1 : 0);
				cv.put("force_sms", thread.isSmsMmsForced() ? 1 : 0);
				cv.put("is_group_closed", thread.isGroupClosed() ? 1 : 0);
				cv.put("channel_type", thread.getChannelType().toString());
				cv.put("last_modified", thread.getLastModifiedDate());

				SQLiteDatabase db = getWritableDatabase();
				try {
					if (cv.size() > 0) {
						db.update("threads", cv, "_id=" + threadId, null);
					}
				} catch (Exception e) {
					Logger.error(LOG_TAG, e);
				}
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
				result = -1;
			}
		}

		return result;
	}

	public static void checkNotMainThread() {
		Looper looper = Looper.myLooper();
		Looper mainLooper = Looper.getMainLooper();
		if(looper == mainLooper) {
			final Throwable throwable = new Throwable();
		}
	}

    /**
     * Inserts a thread that has no ID yet; a thread with an ID is updated instead.
     * @param thread The thread to save
     * @return The ID of the saved/updated thread
     */
    private long saveNewThread(ThreadDescriptor thread) {
		checkNotMainThread();

        long result = -1;
        if(thread.getId() != -1) {
            return updateThread(thread);
        }
        else {
            // create the thread
            try {
                ContentValues cv = new ContentValues();

                // Unlike the update paths, the snippet is written here even when it is null.
                cv.put("last_message_snippet", thread.getLastMessageSnippet());
				if (StringUtils.isNotBlank(thread.getChatTitle())) {
                    cv.put("chat_title", thread.getChatTitle());
                }
                cv.put("last_sent_message_uuid", thread.getLastSentMessageUuid());
                cv.put("archived", thread.isArchived() ? 1 : 0);

				Integer groupOwner = thread.getGroupOwner();
				if(groupOwner != null) {
					cv.put("group_owner", groupOwner);
				}

				cv.put("cover_photo_uri", thread.getCoverPhotoUri());
                cv.put("message_channel_address", thread.getAddress());
                cv.put("unread_message_count", thread.getUnreadMessageCount());
                cv.put("is_muted", thread.isMuted() ? 1 : 0);
				cv.put("force_sms", thread.isSmsMmsForced() ? 1 : 0);
				cv.put("is_group_closed", thread.isGroupClosed() ? 1 : 0);
				cv.put("channel_type", thread.getChannelType().toString());
                cv.put("last_modified", thread.getLastModifiedDate());
                cv.put("group_id", thread.getGroupId());

                SQLiteDatabase db = getWritableDatabase();
                long rowId = db.insertWithOnConflict("threads", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                result = rowId;

				if(rowId != -1) {
					getContactCache().threadIdCache.put(thread.getChannelType() + thread.getAddress(), rowId);
				}
            } catch (Exception e) {
				Logger.error(LOG_TAG, e);
            }
        }
        return result;
    }

	/**
	 * Update ThreadDescriptor last message snippet text
	 * @param thread
	 * @return true if successful and false otherwise
	 */
	public boolean updateLastSnippet(ThreadDescriptor thread) {
		checkNotMainThread();

		boolean result = false;
		try {
			if (thread.getId() <= 0) {
				Logger.warn(LOG_TAG, "Received a thread without ID");
				return result;
			}
			ContentValues cv = new ContentValues();

			if (thread.hasLastMessageSnippet()) {
				cv.put("last_message_snippet", thread.getLastMessageSnippet());
			}
			SQLiteDatabase db = getWritableDatabase();
			try {
				int affected = db.update("threads", cv, "_id=?",
						new String[] { Long.toString(thread.getId()) });
				result = affected == 1;
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
		}
		return result;
	}

    /**
     * Update ChatMessage delivery status based on message UUID.
     * @param message
     * @return true if successful and false otherwise
     */
    public boolean updateDeliveryStatus(MessageDescriptor message) {
		checkNotMainThread();

        if(message == null) {
            throw new IllegalArgumentException("message is null");
        }
        return setDeliveryStatusByUuid(message.getMessageUuid(), message.getDeliveryStatus());
    }

	/**
	 * Sets message_external_id on the row with this uuid; true only when exactly one row changed.
	 * A value already used for the same thread and channel breaks the UNIQUE key, so the update
	 * throws, which is logged and reported as false.
	 */
	public boolean updateExternalId(String messageUuid, long externalId) {
		checkNotMainThread();

		boolean result = true;
		ContentValues cv = new ContentValues();

		cv.put("message_external_id", externalId);

		SQLiteDatabase db = getWritableDatabase();
		try {
			int affected = db.update("messages", cv, "message_uuid=?", new String[] { messageUuid });
			result = affected == 1;
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
			result = false;
		}
		return result;
	}

    /**
     * true only when exactly one row has the uuid; message_uuid is UNIQUE, so a false without an
     * exception means no such message.
     */
    public boolean setDeliveryStatusByUuid(String messageUuid, MessageDeliveryStatus deliveryStatus) {
		checkNotMainThread();

        boolean result = true;
        ContentValues cv = new ContentValues();

        cv.put("delivery_status", deliveryStatus.name());

        SQLiteDatabase db = getWritableDatabase();
        try {
            int affected = db.update("messages", cv, "message_uuid=?", new String[] { messageUuid });
            result = affected == 1;
        } catch (Exception e) {
             Logger.error(LOG_TAG, e);
            result = false;
        }
        return result;
    }

	/**
	 * Moves every message in oldStatus to newStatus in a single statement; true when at least one
	 * row changed.
	 */
	public boolean replaceDeliveryStatus(MessageDeliveryStatus oldStatus, MessageDeliveryStatus newStatus) {
		checkNotMainThread();

		boolean result = true;
		ContentValues cv = new ContentValues();

		cv.put("delivery_status", newStatus.name());

		SQLiteDatabase db = getWritableDatabase();
		try {
			int affected = db.update("messages", cv, "delivery_status=?", new String[] { oldStatus.name() });
			result = affected > 0;
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
			result = false;
		}
		return result;
	}

	/**
	 * stringForQuery throws when no row matches and valueOf throws for a name the enum lacks; both
	 * are logged and give null.
	 */
	public MessageDeliveryStatus getDeliveryStatusByUuid(String messageUuid) {
		checkNotMainThread();

		MessageDeliveryStatus result;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String statusName = DatabaseUtils.stringForQuery(
					db,
					"SELECT delivery_status FROM messages WHERE message_uuid=?",
                    new String[] { messageUuid });
			result = MessageDeliveryStatus.valueOf(statusName);
		} catch (Exception e) {
			Logger.error(LOG_TAG, "getDeliveryStatusForMessageUuid: " + messageUuid + " failed");
			return null;
		}
		return result;
	}

    /**
     * Update or set ChatMessage external ID based on message.
     * @param message The message whose UUID identifies the row
     * @param externalId the external ID returned by the server
     * @return true if successful and false otherwise
     */
    public boolean setExternalId(MessageDescriptor message, long externalId) {
		checkNotMainThread();

		if(message == null) {
			throw new IllegalArgumentException("message is null");
		}

		boolean result = true;
		ContentValues cv = new ContentValues();

		cv.put("message_external_id", externalId);

		SQLiteDatabase db = getWritableDatabase();
		try {
			int affected = db.update("messages", cv, "message_uuid=?", new String[] { message.getMessageUuid() });
			result = affected == 1;
		} catch (Exception e) {
			Logger.error(LOG_TAG, e);
			result = false;
		}
		return result;
    }

    /**
     * longForQuery throws when no message has the uuid; that is caught and reported as -1, the
     * same value getThreadId uses for not found.
     */
    public long getThreadIdByUuid(String messageUuid) {
		checkNotMainThread();

        long result;
        try {
            SQLiteDatabase db = getReadableDatabase();
            result = DatabaseUtils.longForQuery(db,
                    "SELECT thread_id FROM messages WHERE message_uuid=?",
                    new String[] { messageUuid });
        } catch (Exception e) {
			Logger.error(LOG_TAG, "getThreadIdForMessageUuid: " + messageUuid + " failed");
            return -1;
        }
        return result;
    }

    /**
     * find messageUuid given messageID for server messages
     * @param messageId
     * @return messageUuid if successful and null otherwise
     */
    public String getMessageUuidByExternalId(long messageId, String channelAddress) {
		checkNotMainThread();

        String result = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            result = DatabaseUtils.stringForQuery(db,
                    "SELECT message_uuid FROM messages WHERE sender_username IS NULL AND message_external_id=? AND channel_address=?",
                    new String[] { String.valueOf(messageId), channelAddress });

        } catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Drops cache entries for this id first, so getThreadId cannot hand back a deleted thread from
     * the cache. The row delete cascades to its messages and their previews through the foreign
     * keys switched on in onOpen; true when a row was deleted.
     */
    public boolean deleteThread(long threadId) {
        getContactCache().threadIdCache.clearMatching(threadId); // clean up cache as well
        getWritableDatabase();
        boolean result = true;
        try{
            SQLiteDatabase db = getWritableDatabase();
            int affected = db.delete("threads", "_id=?", new String[] { Long.toString(threadId) });
            result = affected > 0;
        } catch (Exception e) {
			Logger.error(LOG_TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * Saves the data field of the message to the database based on message ID.
     * @param message
     * @return true if successful and false otherwise
     */
    public boolean updateMessageData(MessageDescriptor message) {
		checkNotMainThread();

        if(message == null) {
            throw new IllegalArgumentException("message is null");
        }
        if(message.getId() <= 0) {
            throw new IllegalArgumentException("message has no id");
        }

        boolean result = true;
        ContentValues cv = new ContentValues();

        cv.put("message_data", message.toDatabaseBlob());

        SQLiteDatabase db = getWritableDatabase();
        try {
            int affected = db.update("messages", cv, "_id= ?", new String[] { String.valueOf(message.getId()) });
            result = affected == 1;
        } catch (Exception e) {
			Logger.error(LOG_TAG, e);
            result = false;
        }
        return result;
    }

	/**
	 * Deletes messages whose channel_type is SMS and returns how many; rows stored with the MMS
	 * type and the SMS threads themselves remain.
	 */
	public int deleteSmsMessages() {
		checkNotMainThread();

		SQLiteDatabase db = getWritableDatabase();
		int affected = 0;

		try {
			affected = db.delete("messages", "channel_type=?", new String[] { ChannelType.SMS.toString() });
		} catch(Exception e) {
			Logger.error(LOG_TAG, e);
		}

		return affected;
	}

    /**
     * Deletes the message by id and then every message whose uuid is in its linked list, through
     * an IN clause built by SqlUtils; their previews go through the cascade. true once both
     * deletes ran without throwing, even when nothing matched.
     */
    public boolean deleteMessage(MessageDescriptor message) {
		checkNotMainThread();

        boolean result = false;
        if (message != null) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete("messages", "_id= ?",
                        new String[]{String.valueOf(message.getId())});
                final ArrayList<String> linkedMessageUuids = message.getLinkedMessageUuids();
                if(linkedMessageUuids != null) {
					String selection = "message_uuid in (" + SqlUtils.joinForInClause(linkedMessageUuids) + ")";
                    db.delete("messages", selection, null);
                }
                result = true;
            } catch (Exception e) {
				Logger.error(LOG_TAG, e);
            }
        }
        return result;
    }

    /**
     * Deletes the whole message that owns the preview; the preview row itself goes through the
     * cascade from messages.
     */
    public boolean deletePreviewMessage(PreviewDescriptor preview) {
		checkNotMainThread();

        boolean result = false;
        if (preview != null) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete("messages", "_id = ?",
                        new String[]{String.valueOf(preview.getMessageId())});
            } catch (Exception e) {
				Logger.error(LOG_TAG, e);
            }
            result = true;
        }
        return result;
    }

    /**
     * Saves the flag field of the message to the database based on message ID.
     * @param message
     * @return true if successful and false otherwise
     */
    public boolean updateMessageFlags(MessageDescriptor message) {
		checkNotMainThread();

        if(message == null) {
            throw new IllegalArgumentException("message is null");
        }
        if(message.getId() <= 0) {
            throw new IllegalArgumentException("message has no id");
        }

        boolean result = true;
        ContentValues cv = new ContentValues();

        cv.put("flags", message.getFlags());

        SQLiteDatabase db = getWritableDatabase();
        try {
            int affected = db.update("messages", cv, "_id= ?", new String[] { String.valueOf(message.getId()) });
            result = affected == 1;
        } catch (Exception e) {
			Logger.error(LOG_TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * Saves the message's changeable fields (status, type, flags, data, channel, address, mime
     * type, external id) to its row, found by message UUID.
     * @param message
     * @return true if successful and false otherwise
     */
    public boolean updateMessage(MessageDescriptor message) {
		checkNotMainThread();

        if(message == null) {
            throw new IllegalArgumentException("message is null");
        }

        boolean result = true;
        ContentValues cv = new ContentValues();

        cv.put("delivery_status", message.getDeliveryStatus().name());
        cv.put("message_type", message.getType().name());
        cv.put("flags", message.getFlags());
        cv.put("searchable_content", message.getSearchableContent());
        cv.put("message_data", message.toDatabaseBlob());
        cv.put("channel_address", message.getAddress());
        cv.put("message_external_id", message.getExternalId());
        cv.put("mime_type", message.getMimeType() != null ? message.getMimeType().toString() : null);
        cv.put("channel_type", message.getChannelType() != null ? message.getChannelType().toString() : null);

        SQLiteDatabase db = getWritableDatabase();
        try {
            int affected = db.update("messages", cv, "message_uuid=?", new String[] { message.getMessageUuid() });
            result = affected == 1;
        } catch (Exception e) {
			Logger.error(LOG_TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * Sets photo_uri on contacts rows with this uuid and returns how many changed, or -1 after a
     * logged error.
     */
    public int updatePhotoUri(String uuid, String photoUri) {
        SQLiteDatabase db = getWritableDatabase();
		checkNotMainThread();

        ContentValues values = new ContentValues();
        values.put("photo_uri", photoUri);

        int numberOfRows = -1;
        try {
            numberOfRows = db.updateWithOnConflict(
                    "contacts",
                    values,
                    "invi_uuid=?",
                    new String[] { uuid },
					SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
			Logger.error(LOG_TAG, e);
        }
        return numberOfRows;
    }

    /**
     * Same as updatePhotoUri for thumbnail_uri; a caller can pass the database it already holds,
     * and null opens the writable one.
     */
    public int updateThumbnailUri(SQLiteDatabase db, String uuid, String newThumbnailUri) {
        if (db == null) {
            db = getWritableDatabase();
        }
		checkNotMainThread();

        ContentValues values = new ContentValues();
        values.put("thumbnail_uri", newThumbnailUri);

        int numberOfRows = -1;
        try {
            numberOfRows = db.updateWithOnConflict(
                    "contacts",
                    values,
                    "invi_uuid=?",
                    new String[] { uuid },
					SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
			Logger.error(LOG_TAG, e);
        }
        return numberOfRows;
    }

	/**
	 * INVI addresses are uuids and are matched on invi_uuid; any other channel, null included, is
	 * treated as a phone and matched on its normalized form.
	 */
	public final String getPhotoUri(String address, ChannelType channelType) {

		return channelType == ChannelType.INVI ?
				getPhotoUriByUuid(address) :
				getPhotoUriByNormalizedPhone(ContactsHelper.normalizePhone(address));
	}

	private String getPhotoUriByUuid(String uuid) {
		String result = null;
		checkNotMainThread();

		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query("contacts",
					new String[] { "photo_uri" },
					"invi_uuid=?",
					new String[] { uuid }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("photo_uri"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns photo_uri of the first contact with this normalized phone, or null when none has it.
	 */
	private String getPhotoUriByNormalizedPhone(String phone) {
		String result = null;
		checkNotMainThread();

		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query("contacts",
					new String[] { "photo_uri" },
					"phone_number_normalized=?",
					new String[] { phone }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("photo_uri"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(LOG_TAG, "Upgrading database from version " + oldVersion + " to version " + newVersion);
        // Steps run in ascending order from the stored version, each raising version, so an old database
        // passes through every later step. SQLiteOpenHelper runs onUpgrade inside a transaction,
        // so a throwing step rolls back the whole upgrade and the stored version stays old.
        int version = oldVersion;

        // Each step runs only when the database is older than its number, so a database at version
        // 46 runs just the steps for 47 to 50.
        if(version < 19) {
            db.execSQL("ALTER TABLE threads ADD COLUMN unread_message_count INTEGER;");
            version = 19;
        }

		if(version < 22) {
			// Values below the fixed threshold are multiplied by 1000 and larger ones stay, so a
			// stored 1300000000 becomes 1300000000000; thread last_modified values get the same
			// treatment.
			db.execSQL("UPDATE messages SET creation_date=creation_date*1000 WHERE creation_date<1348783761;");
			db.execSQL("UPDATE threads SET last_modified=last_modified*1000 WHERE last_modified<1348783761;");
			version = 22;
		}

		if(version < 24) {
            db.execSQL("ALTER TABLE threads ADD COLUMN last_seen TEXT;");
            version = 24;
        }

		if(version < 27) {
			// Add last acknowledge message uuid and the time when it was acknowledged, as well as the draft column
			db.execSQL("ALTER TABLE threads ADD COLUMN last_sent_message_uuid TEXT;");
			db.execSQL("ALTER TABLE threads ADD COLUMN last_acknowledged_message_uuid TEXT;");
			db.execSQL("ALTER TABLE threads ADD COLUMN last_acknowledged_message_time TEXT;");
			db.execSQL("ALTER TABLE threads ADD COLUMN draft TEXT;");
			version = 27;
		}

		if (version < 32) {
			// Add channel and channel_address to messages
			db.execSQL("ALTER TABLE messages ADD COLUMN channel INTEGER;");
			db.execSQL("ALTER TABLE messages ADD COLUMN channel_address TEXT;");

			// Add creation date index
			db.execSQL("CREATE INDEX index_date ON messages (creation_date ASC);");

			// Add channel and channel_address to threads
			db.execSQL("ALTER TABLE threads ADD COLUMN message_channel_type INTEGER;");
			db.execSQL("ALTER TABLE threads ADD COLUMN message_channel_address TEXT;");

			// Add cover photo to threads
			db.execSQL("ALTER TABLE threads ADD COLUMN cover_photo_uri TEXT;");
			version = 32;
		}

		if (version < 34) {
			db.execSQL("ALTER TABLE threads ADD COLUMN archived INTEGER;");
			version = 34;
		}

		if (version < 35) {
			db.execSQL("CREATE TABLE group_members"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "group_id VARCHAR,"
					+ "invi_uid VARCHAR,"
					+ "phone_number VARCHAR,"
					+ "UNIQUE(group_id, invi_uid));"
					+ " CREATE INDEX group_id ON group_members (_id ASC);");

			db.execSQL("CREATE TABLE users"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "user_id VARCHAR,"
					+ "phone_number VARCHAR,"
					+ "display_name VARCHAR, "
					+ "cover_photo_uri VARCHAR, "
					+ "UNIQUE(user_id));"
					+ " CREATE INDEX user_id ON users (_id ASC);");
			version = 35;
		}

		// No schema change for these versions; the step only advances version.
		if (version < 38) {
			version = 38;
		}

		if (version < 39) {
			// Creates contacts in its final shape; steps 46 and 47 check oldVersion and skip their
			// ALTERs for a table made here.
			createContactsSchema(db);
			version = 39;
		}

		if(version < 40) {
			db.execSQL("ALTER TABLE threads ADD COLUMN is_muted INTEGER;");
			version = 40;
		}

		if(version < 41) {
			db.execSQL("ALTER TABLE previews ADD COLUMN file_name TEXT;");
			version = 41;
		}

		// Sends SyncContactsService an Intent with insertManualContactsAction; startService only
		// queues the request, so the service runs after this method returns and outside the
		// upgrade transaction.
		if (version < 42) {
			Intent insertManualContactsIntent = new Intent(appContext, SyncContactsService.class)
					.setAction(IntentConsts.insertManualContactsAction);
			appContext.startService(insertManualContactsIntent);
			version = 42;
		}

		if (version < 43) {
			db.execSQL("ALTER TABLE messages ADD COLUMN mime_type TEXT;");
			version = 43;
		}

		if (version < 44) {
			// Order matters: PICTURE rows get the IMAGE_JPEG content type first, because the next
			// two updates rename TEXT and PICTURE types to NewMessage or NewGroupMessage, after
			// which PICTURE rows can no longer be picked out. An address starting with group_
			// selects the group type.
			ContentValues values = new ContentValues();
			values.put("mime_type", ContentType.IMAGE_JPEG.toString());
            int updated = db.update("messages", values, "message_type =?",
                    new String[]{"PICTURE"});

			values = new ContentValues();
			values.put("message_type", MessageType.NewMessage.toString());
			updated = db.update("messages", values,
					"(message_type =? or message_type =?) and channel_address not like 'group_%'",
					new String[]{"TEXT", "PICTURE"});

			values = new ContentValues();
			values.put("message_type", MessageType.NewGroupMessage.toString());
			updated = db.update("messages", values,
					"(message_type =? or message_type =?) and channel_address like 'group_%'",
					new String[]{"TEXT", "PICTURE"});
			version = 44;
		}

		if(version < 45) {
			db.execSQL("ALTER TABLE threads ADD COLUMN is_group_closed INTEGER;");
			version = 45;
		}

		if(version < 46) {
			db.execSQL("ALTER TABLE threads ADD COLUMN channel_type TEXT;");
			db.execSQL("ALTER TABLE messages ADD COLUMN channel_type TEXT;");
			// A contacts table made at step 39 of this upgrade already has these columns.
			if (oldVersion >= 39) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN channel_type TEXT;");
				db.execSQL("ALTER TABLE contacts ADD COLUMN thumbnail_uri TEXT;");
			}

			// Existing messages and threads all become INVI, while contacts become INVI when they
			// have a uuid and SMS otherwise.
			ContentValues values = new ContentValues();
			values.put("channel_type", ChannelType.INVI.toString());
			int updated = db.update("messages", values, null, null);

			values = new ContentValues();
			values.put("channel_type", ChannelType.INVI.toString());
			updated = db.update("contacts", values, "invi_uuid IS NOT NULL", null);

			values = new ContentValues();
			values.put("channel_type", ChannelType.SMS.toString());
			updated = db.update("contacts", values, "invi_uuid IS NULL", null);

			values = new ContentValues();
			values.put("channel_type", ChannelType.INVI.toString());
			updated = db.update("threads", values, null, null);

			version = 46;
		}

		if (version < 47) {
			// A contacts table made at step 39 of this upgrade is already in this shape.
			if (oldVersion >= 39) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN phone_number_normalized TEXT;");
				// migrateContactsTable rebuilds contacts with the new column and fills
				// phone_number_normalized from the device's contacts and the stored phones.
				migrateContactsTable(db);
			}

			version = 47;
		}

		if(version < 48) {
			db.execSQL("ALTER TABLE threads ADD COLUMN force_sms INTEGER;");
            // Existing threads get an explicit 0 in the new column.
            ContentValues values = new ContentValues();
			values.put("force_sms", 0);
			int updated = db.update("threads", values, null, null);
			version = 48;
		}

		if (version < 49) {
			// recreate the contacts table through a temporary table
			db.execSQL(ContactsSchema.CREATE_TABLE_SQL);
			// insert from old contacts table and ignore duplicates
			db.execSQL("INSERT OR IGNORE INTO tmp_contacts SELECT * FROM contacts");
			// tmp_contacts comes from ContactsSchema.CREATE_TABLE_SQL and SELECT * copies by
			// position, so its columns must follow the current contacts order; the old table is
			// dropped only after the copy, and since this runs in the upgrade transaction a
			// failure leaves the old table in place.
			db.execSQL("DROP TABLE contacts;");
			db.execSQL("ALTER TABLE tmp_contacts RENAME TO contacts");
			version = 49;
		}
		if (version < 50) {
			// recreate the messages table through a temporary table
			db.execSQL(MessagesSchema.CREATE_TABLE_SQL);
			// Columns are copied by name: in an upgraded table message_external_id and
			// local_transient_id come before channel and channel_address. A row clashing on the
			// new UNIQUE key is dropped instead of aborting the upgrade.
			final String messageColumns = "_id,thread_id,message_uuid,outgoing,creation_date,delivery_status,message_type,sender_username,searchable_content,message_data,flags,channel,channel_address,message_external_id,local_transient_id,mime_type,channel_type";
			db.execSQL("INSERT OR IGNORE INTO tmp_messages (" + messageColumns + ") SELECT " + messageColumns + " FROM messages;");
			db.execSQL("DROP TABLE messages;");
			db.execSQL("ALTER TABLE tmp_messages RENAME TO messages;");
		}
    }

	/**
	 * contacts allows one row per normalized phone and requires phone, display name, lookup key
	 * and normalized phone; saveUser and insertContacts rely on these constraints to ignore
	 * duplicates.
	 */
	private static void createContactsSchema(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT NOT NULL, display_name TEXT NOT NULL, lookup_key TEXT NOT NULL, invi_uuid TEXT, photo_uri TEXT, from_device INT, channel_type TEXT, thumbnail_uri TEXT, phone_number_normalized TEXT NOT NULL, UNIQUE(phone_number_normalized));");
		db.execSQL("CREATE INDEX phone_number ON contacts (_id ASC);");
		db.execSQL("CREATE INDEX invi_uuid ON contacts (_id ASC);");

		db.execSQL("CREATE TABLE contact_emails(_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup_key TEXT NOT NULL, email TEXT NOT NULL);");
		db.execSQL("CREATE INDEX lookup_key ON contact_emails (_id ASC);");

		// aggregated_contacts lists contacts without a uuid once per lookup_key with their phone
		// numbers joined by GROUP_CONCAT, and contacts with a uuid one row each; the format
		// arguments fill the placeholders in order.
		db.execSQL(String.format("CREATE VIEW %s AS SELECT GROUP_CONCAT(%s) AS %s, %s, %s, %s, %s, %s FROM %s WHERE %s IS NULL GROUP BY %s UNION SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s IS NOT NULL;",
				"aggregated_contacts", "phone_number", "phone_number", "lookup_key", "display_name", "invi_uuid",
				"from_device", "photo_uri", "contacts", "invi_uuid", "lookup_key", "phone_number", "lookup_key",
				"display_name", "invi_uuid", "from_device", "photo_uri", "contacts", "invi_uuid"));
	}

	/**
	 * Rebuilds contacts and contact_emails during upgrade step 47 by copying into temporary tables
	 * and renaming them, then fills phone_number_normalized in two passes: from the device's
	 * contacts, then from the stored phone for rows still empty. The temporary contacts table is
	 * unique on phone_number and lets the normalized column be null, unlike the table
	 * createContactsSchema builds.
	 */
	private static void migrateContactsTable(SQLiteDatabase db) {
		String table;

		// Recreate the contacts schema
		table = "TempContacts";
		StringBuilder contactsTableBuilder = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append(table)
				.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT NOT NULL, display_name TEXT NOT NULL, lookup_key TEXT NOT NULL, invi_uuid TEXT, photo_uri TEXT, from_device INT, channel_type TEXT, thumbnail_uri TEXT, phone_number_normalized TEXT, UNIQUE(phone_number));");
		table = "TempContacts";
		new StringBuilder()
				.append("CREATE INDEX ")
				.append("invi_uuid")
				.append(" ON ")
				.append(table)
				.append(" (_id ASC);");
		db.execSQL(contactsTableBuilder.toString());  // create temp table
		// SELECT * copies by position, so TempContacts must list its columns in the same order as
		// the contacts table being copied.
		db.execSQL(String.format("INSERT INTO %s SELECT * FROM %s", "TempContacts", "contacts"));  // copy data
		db.execSQL(String.format("DROP TABLE %s", "contacts"));  // delete old table
		db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "TempContacts", "contacts"));  // rename new table to the old name

		table = "tempEmails";
		StringBuilder emailsTableBuilder = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append(table)
				.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup_key TEXT NOT NULL, email TEXT NOT NULL);");

		table = "tempEmails";
		new StringBuilder()
				.append("CREATE INDEX ")
				.append("lookup_key")
				.append(" ON ")
				.append(table)
				.append(" (_id ASC);");
		db.execSQL(emailsTableBuilder.toString());  // create temp table
		db.execSQL(String.format("INSERT INTO %s SELECT * FROM %s", "tempEmails", "contact_emails"));  // copy data
		db.execSQL(String.format("DROP TABLE %s", "contact_emails"));  // delete old table
		db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "tempEmails", "contact_emails"));  // rename new table to the old name

		// 1. update all device contacts with their normalized phone
		final List<ContactEntry> displayableContacts = ContactsHelper.loadDeviceContacts();
		try {
			// These transactions nest inside the one SQLiteOpenHelper holds for onUpgrade, so
			// their writes commit only when the whole upgrade does.
			db.beginTransaction();

			for (ContactEntry entry : displayableContacts) {
				String where = String.format("%s = ?", "phone_number");
				// Rows are matched where phone_number already equals the normalized form; those
				// rows get the normalized value and the device's raw number, and CONFLICT_REPLACE
				// removes any other row that would clash with them on a unique column.
				String normalized = ContactsHelper.normalizePhone(entry.phoneNumber);
				String[] whereArgs = new String[] { normalized };

				ContentValues cv = new ContentValues();
				cv.put("phone_number_normalized", normalized);
				cv.put("phone_number", entry.phoneNumber);

				db.updateWithOnConflict("contacts", cv, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			if(db.inTransaction()) {
				db.endTransaction();
			}
		}

		// 2. for all contacts still without a normalized phone, use the stored phone as normalized and prefix the phone with a plus sign
		final List<UserDescriptor> cachedContacts = loadUnnormalizedContacts(db);
		try {
			db.beginTransaction();

			// Example: a row with phone 4930123 ends with phone_number_normalized 4930123 and
			// phone_number +4930123.
			for (UserDescriptor entry : cachedContacts) {
				String where = String.format("%s = ?", "phone_number");
				String normalized = entry.phone; // set the not-normalized phone as normalized for the contact
				String phone = "+"+entry.phone; // add plus in front of not-normalized phone as phone
				String[] whereArgs = new String[] { normalized };

				ContentValues cv = new ContentValues();
				cv.put("phone_number_normalized", normalized);
				cv.put("phone_number", phone);

				db.updateWithOnConflict("contacts", cv, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			if(db.inTransaction()) {
				db.endTransaction();
			}
		}

	}
}
