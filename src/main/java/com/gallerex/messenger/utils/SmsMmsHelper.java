/*
 * Reads thread ids and the text and MMS history of one thread from the platform's content
 * providers, turning each row into a MessageDescriptor. loadMessages runs two queries in turn:
 * text rows first, which fix the thread's address, then MMS rows, whose parts loadMmsParts expands
 * into text, picture and video messages. getRecipientAddress supplies the address only when no
 * text row did. Both sets are merged and sorted by creation time ascending. Failures are logged or
 * printed per row or per query, loading goes on with what was gathered, and cursors are closed in
 * finally blocks.
 */
package com.gallerex.messenger.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;
import com.gallerex.messenger.utils.mms.MmsUtils;
import com.gallerex.messenger.utils.uris.MmsPartUris;
import com.gallerex.messenger.utils.uris.MmsUris;
import com.gallerex.messenger.utils.uris.SmsUris;
import com.gallerex.messenger.utils.uris.ThreadUris;

import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * Constants and helper for retrieving all SMS/MMS data
 */
public final class SmsMmsHelper
{
    /**
     * Read by position in loadThreadIds: index 0 is the id that is returned and index 1 is the
     * recipient list tested for spaces; date is not read from the row.
     */
    private static final String[] threadProjection = { "_id", "recipient_ids", "date" };

    /**
     * Columns for the text-message query; loadMessages looks them up by name and reads only
     * address, body, date and type, so their order here does not matter.
     */
    private static final String[] messageProjection = { "_id", "address", "body", "date", "person", "status",
            "subject", "type" };

    /**
     * Get the ids of all threads that have a single recipient
     */
    public static ArrayList<Long> loadThreadIds()
    {
        ArrayList<Long> threadIds = new ArrayList<Long>();

        long start = System.currentTimeMillis();

        Cursor cursor = null;
        try
        {
            // sinceDate is fixed at zero, so the where clause stays null and every row is
            // returned, newest first.
            long sinceDate = 0;
            String where = null; // no filter, get everything
            if (sinceDate > 0)
            {
                where = "date<" + new Long(0) + "";
            }
            cursor = InviApplication.getAppContentResolver().query(SmsUris.SMS_URI, threadProjection, where,
                    null, "date" + " DESC" + "");
            if (cursor.moveToFirst())
            {
                do
                {
                    try
                    {
                        String recipients = cursor.getString(1);
                        // A row counts as single-recipient when the trimmed recipient_ids value
                        // has no space, e.g. "7" is kept and "7 9" is skipped; a null value is
                        // skipped too.
                        if (recipients != null && !recipients.trim().contains(" "))
                        {
                            threadIds.add(cursor.getLong(0));
                        }
                    } catch (Exception e)
                    {
                        // A bad row is logged and skipped without ending the scan.
                        Logger.error("SmsMmsHelper", e);
                    }
                }
                while (cursor.moveToNext());
            }

        } catch (Exception e)
        {
            // If the query itself fails, the ids collected so far are still returned, possibly
            // none.
            Logger.error("SmsMmsHelper", e);
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            // Timing is logged in finally, so even a failed load reports its elapsed time and
            // count.
            long elapsed = System.currentTimeMillis() - start;

            Logger.info("SmsMmsHelper", "It took " + elapsed + " millis to load " + threadIds.size() + " threads");
        }
        return threadIds;
    }

    /**
     * Builds one thread's message list: text rows from MMS_URI with the thread id appended, then
     * MMS rows from ThreadUris filtered by thread_id, each expanded into its parts. Returns an
     * empty list when both queries yield nothing usable.
     */
    public static ArrayList<MessageDescriptor> loadMessages(long threadId)
    {
        ArrayList<MessageDescriptor> messages = new ArrayList<MessageDescriptor>();
        
        // Shared by both loops: the first text row with a body sets it, and the MMS loop calls
        // getRecipientAddress only while it is still null.
        String address = null;
        
        ContentResolver cr = InviApplication.getAppContentResolver();
        Cursor cursor = null;

        try
        {
            // query all

            long sinceDate = 0;
            
            String where = null; // no filter, get everything
            if (sinceDate > 0)
            {
                where = "date<" + new Long(0) + "";
            }

            cursor = cr.query(ContentUris.withAppendedId(MmsUris.MMS_URI, threadId), messageProjection, where,
                    null, "date" + " DESC" + "");
            if (cursor.moveToFirst())
            {
                // The result is discarded; the call only asserts that _id exists and otherwise
                // throws to the outer catch, so no row of this query is read.
                cursor.getColumnIndexOrThrow("_id");
                int addressIndex = cursor.getColumnIndexOrThrow("address");
                int bodyIndex = cursor.getColumnIndexOrThrow("body");
                int dateIndex = cursor.getColumnIndexOrThrow("date");
                int typeIndex = cursor.getColumnIndexOrThrow("type");
                
                ChannelType channelType = null;
                do
                {
                    try
                    {
                        String rowAddress = cursor.getString(addressIndex);
                        
                        // Blank addresses become UNKNOWN, so rowAddress is never null past this
                        // point.
                        if (StringUtils.isBlank(rowAddress))
                        {
                            rowAddress = "UNKNOWN";
                        }
                        
                        // Since rowAddress is never null here, channelType becomes SMS on the
                        // first row and the guard below always passes.
                        if (channelType == null && rowAddress != null)
                        {
                            channelType = ChannelType.SMS;
                        }

                        if (channelType != null)
                        {
                            String body = cursor.getString(bodyIndex);
                            // Rows with a null or empty body are skipped and do not set the thread
                            // address.
                            if (body != null && body.length() != 0)
                            {
                                // the first address found is used for the whole thread
                                if (address == null)
                                {
                                    address = rowAddress;
                                } else
                                {
                                    rowAddress = address;
                                }
                                long date = cursor.getLong(dateIndex);

                                int messageType = cursor.getInt(typeIndex);

                                // Only sent and inbox rows become messages; drafts, outbox and
                                // other types are dropped.
                                if (messageType == Telephony.Sms.MESSAGE_TYPE_SENT || messageType == Telephony.Sms.MESSAGE_TYPE_INBOX) // sent or received
                                {
                                    boolean outgoing = messageType == Telephony.Sms.MESSAGE_TYPE_SENT;
                                    
                                    // Outgoing messages get a null sender; both directions use the
                                    // thread address as recipient.
                                    MessageDescriptor msg = MessageFactory.newTextMessage(outgoing ? null : rowAddress, body, rowAddress);
                                    msg.setType(MessageType.NewMessage);
                                    msg.setLocalTransientId(System.currentTimeMillis());
                                    msg.setChannelType(channelType);
                                    msg.setCreationTimeAndUpdateUUID(date);
                                    // Incoming text messages are always marked READ; the projected
                                    // status column is not consulted.
                                    msg.setDeliveryStatus(outgoing ? MessageDeliveryStatus.SENT : MessageDeliveryStatus.READ);
                                    messages.add(msg);
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        // message can be skipped because of wrong data found
                        // in cursor columns
                        Logger.error("SmsMmsHelper", e);
                    }
                }
                while (cursor.moveToNext());
            }

        } catch (Exception e)
        {
        	Logger.error("SmsMmsHelper", e);
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        Uri uri = ThreadUris.CONTENT_URI;
        // The numeric id is concatenated into the selection, e.g. 42 gives thread_id=42.
        String selection = "thread_id=" + threadId;
        cursor = null;
        try
        {
            // perform a query
            cursor = cr.query(uri, null, selection, null, ("date" + " DESC"));

            if (cursor != null && cursor.moveToFirst())
            {
                String id;
                do
                {
                    try
                    {
                        ChannelType channelType = ChannelType.MMS;
                        Long date = cursor.getLong(cursor.getColumnIndex("date"));
                        
                        // The MMS date is multiplied by 1000 before use, e.g. 17 becomes 17000,
                        // while text-row dates are used unscaled.
                        date = date * 1000;
                        int messageBox = cursor.getInt(cursor.getColumnIndex("msg_box"));
                        id = cursor.getString(cursor.getColumnIndex("_id"));
                        // Once a non-null address is returned, later MMS rows reuse it instead of
                        // querying again.
                        if (address == null)
                        {
                            address = getRecipientAddress(threadId);
                        }

                        // Any box other than the inbox counts as outgoing, so such rows get a null
                        // sender and SENT status.
                        boolean outgoing = (messageBox != Telephony.Mms.MESSAGE_BOX_INBOX);
                        
                        // One MMS row can yield zero or several messages, one per recognised part.
                        messages.addAll(loadMmsParts(id, address, outgoing ? null : address, date, outgoing ? MessageDeliveryStatus.SENT : MessageDeliveryStatus.READ, channelType));
                    } catch (Exception e)
                    {
                        Logger.error("SmsMmsHelper", e);
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
        	Logger.error("SmsMmsHelper", e);
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // Both queries return newest first; this sort merges text and MMS messages oldest first.
        Collections.sort(messages, new CreationTimeComparator());

        return messages;
    }
    
    
    /**
     * Resolves the address in two lookups: column 3 of the MMS_URI row whose _id equals threadId
     * gives a recipient id, then column 1 of the MMS_ADDRESS_URI row with that _id gives the
     * address. Returns an empty string when the first cursor is null or the recipient id is null.
     */
    private static String getRecipientAddress(long threadId)
    {
        String addr = "";

        String recipientIds = "";
        ContentResolver cr = InviApplication.getAppContentResolver();

        Cursor cursor = null;

        try
        {
	    	cursor = cr.query(MmsUris.MMS_URI, null, "_id" + " = " + threadId, null, null);
	        
	        // Only the first matching row is read.
	        if (cursor != null && cursor.moveToNext())
	        {
	        	recipientIds = cursor.getString(3);
	        	if (recipientIds == null)
	        	{
	                return "";	        		
	        	}
	        }
	        
            if (cursor == null)
            {
                return "";
            }

            // close the cursor reference
            cursor.close();


            // The first cursor is closed before the variable is reused, leaving only this second
            // cursor for the finally block.
            cursor = cr.query(MmsUris.MMS_ADDRESS_URI, null, "_id" + " = " + recipientIds, null, null);
            
            if (cursor != null && cursor.moveToNext())
            {
                addr = cursor.getString(1);

                // Strips dashes, parentheses and spaces, e.g. "(12) 34-5" becomes "12345".
                addr = addr.replaceAll("[-() ]", "");
            }
        } catch (Exception exception)
        {
            // The exception is printed and addr is returned as last assigned, an empty string if
            // no address was read.
            exception.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                // close the cursor
                cursor.close();
            }
        }
        
        // return address field

        return addr;
    }

    /**
     * Expands one MMS row into messages, one for each part whose ct value ContentType.fromKeywords
     * maps to plain text, a listed image type or a listed video type; other parts are skipped.
     * Every message gets the same sender, recipient, date, status and channel from the arguments.
     */
    private static ArrayList<MessageDescriptor> loadMmsParts(String mmsId, String recipient, String senderAddress, Long modificationDate, MessageDeliveryStatus deliveryStatus, ChannelType channelType)
    {
        // Parts are selected by their mid column matching the MMS id.
        String selectionPart = "mid =" + mmsId;
        Uri uri = MmsPartUris.PART_URI;
        Cursor cursor = null;
        ArrayList<MessageDescriptor> result = new ArrayList<MessageDescriptor>();
        try
        {
            ContentResolver cr = InviApplication.getAppContentResolver();
            
            cursor = cr.query(uri, null, selectionPart, null, null);
            if (cursor.moveToFirst())
            {
                do
                {
                	String partId = cursor.getString(cursor.getColumnIndex("_id"));
                	
                    String contentType = cursor.getString(cursor.getColumnIndex("ct"));
                    // A null type, meaning the ct value was not recognised, skips the part.
                    ContentType type = ContentType.fromKeywords(contentType);
                    
                    // ====================< TEXT PART >===========================
                    if (type != null)
                    {
                        switch (type)
                        {
                          case TEXT_PLAIN:
                            MessageDescriptor msg = MessageFactory.newTextMessage(senderAddress, cursor.getString(cursor.getColumnIndex("text")), recipient);
                            msg.setType(MessageType.NewMessage);
                            msg.setLocalTransientId(System.currentTimeMillis());
                            msg.setChannelType(channelType);
                            msg.setCreationTimeAndUpdateUUID(modificationDate);
                            // All parts of one MMS share the creation time, so after the UUID
                            // update a postfix naming the part kind is appended to the UUID.
                            msg.addPostFixToMessageUUID("text"); 
                            msg.setDeliveryStatus(deliveryStatus);
                            result.add(msg);
                            break;
                             
                          // ====================< IMAGE PART >===========================
                          case IMAGE_JPEG:
                          case IMAGE_JPG:
                          case IMAGE_BMP:
                          case IMAGE_PNG:
                          case IMAGE_GIF:
                            // the image is referenced by its MMS part URI
                            String imagePath = "content://mms/part/" + partId;
                            
                            msg = MessageFactory.newPictureMessage(null, imagePath, senderAddress, recipient, type);
                            msg.setType(MessageType.NewMessage);
                            msg.setLocalTransientId(System.currentTimeMillis());
                            msg.setChannelType(channelType);
                            msg.setCreationTimeAndUpdateUUID(modificationDate);
                            msg.addPostFixToMessageUUID("image");
                            msg.setDeliveryStatus(deliveryStatus);
                            msg.setFlag(2);
                            
                            result.add(msg);
                            break;
                            
                            
                          // =================< VIDEO PART >=========================
                          
                          case VIDEO_MP4:
                          case VIDEO_3GPP: 
                         	String videoPath = null;
                         	// get video file right from MMS storage
                         	try
                         	{
                         		// Unlike images, video bytes are read from the part stream and
                         		// passed to MmsUtils.saveVideo along with the type and date, and
                         		// the message uses the returned path.
                         		videoPath = MmsUtils.saveVideo(cr.openInputStream(Uri.parse(MessageFormat.format("content://mms/part/{0}", partId))), type.toString(), null, null, false, modificationDate);
                         	} catch (FileNotFoundException e)
                         	{
                         		// On FileNotFoundException videoPath stays null, so the part is
                         		// skipped below.
                         		Logger.error("SmsMmsHelper", "An IO exception occurred while receiving video part #" + partId + " (" + contentType + ")", e);
                         	}
                         	
                         	// No message is built without a path, whether opening the stream
                         	// failed or saveVideo returned null.
                         	if (videoPath != null)
                         	{
	                         	msg = MessageFactory.newVideoMessage(null, videoPath, senderAddress, recipient, type, null);
	                            msg.setType(MessageType.NewMessage);
	                            msg.setLocalTransientId(System.currentTimeMillis());
	                            msg.setChannelType(channelType);
	                            msg.setCreationTimeAndUpdateUUID(modificationDate);
	                            msg.addPostFixToMessageUUID("video");
	                            msg.setDeliveryStatus(deliveryStatus);
	                            msg.setFlag(2);
	                            
	                            result.add(msg);         
                         	}
                         	
                         	break;
                          // Recognised types without a case here produce no message.
                          default:
                          	break;
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            // Any exception ends the part loop, and the messages built so far are still returned.
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                // close the cursor
                cursor.close();
            }
        }
        
        return result;
    }
}
