/*
 * Builds and posts the app's status-bar notification, always under tag "NotificationUtils" and id
 * 1, so each post replaces the one before and cancelNotification removes it. notifyNewMessage
 * counts received messages from the last seven days and picks one of three layouts: an inbox list
 * across several threads, an inbox list for one thread, or a single-message view that may add a
 * big picture or big text. Snippet text comes from buildNotificationText and getMessageSnippet,
 * which map a content type to a string resource or to the message's own text. Smaller helpers
 * build pending intents, post a plain notification, parse a sound URI with a fallback and play the
 * notification sound.
 */
package com.gallerex.messenger.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.JSON.messages.BaseMessage;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.DefaultMessage;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds and shows the app's notifications in the status bar.
 */
public final class NotificationUtils
{

    /**
     * Vibration pattern for both notifyNewMessage and showNotification: start at once (0 ms
     * delay), then vibrate for 300 ms.
     */
    private static final long[] VIBRATE_PATTERN = new long[] { 0, 300 };
    
    /**
     * Wraps the thread-opening intent from IntentUtils; notifyNewMessage uses it as the content
     * intent whenever the notification points at a single thread.
     */
    public static PendingIntent createThreadPendingIntent( Context context, ThreadDescriptor threadDesc )
    {
        // Request code 0 is shared, so intents that differ only in extras resolve to the same
        // PendingIntent; FLAG_UPDATE_CURRENT gives it this thread. FLAG_ONE_SHOT lets it be sent
        // only once.
        return PendingIntent.getActivity( context, 0, IntentUtils.createThreadIntent( context, threadDesc ),
                                          PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );
    }
    
    /**
     * Unlike createThreadPendingIntent this passes no FLAG_UPDATE_CURRENT, so if a matching
     * PendingIntent with request code 0 already exists, Android returns that one with its old
     * extras.
     */
    public static PendingIntent createUserPendingIntent( Context context, UserDescriptor userDesc )
    {
        return PendingIntent.getActivity( context, 0, IntentUtils.createUserIntent( context, userDesc ),
                                          PendingIntent.FLAG_ONE_SHOT );
    }
    
    /**
     * msgDesc is the message that triggered the call and supplies the ticker and the
     * single-message content, but the layout is chosen by the number of stored messages loaded
     * below, not by msgDesc alone; playSound only decides whether a sound is attached.
     */
    public static void notifyNewMessage( final MessageDescriptor msgDesc, final ThreadDescriptor threadDesc,
            final boolean playSound )
    {
        new StringBuilder( "notify messageType=" ).append( msgDesc.getType() ).append( " mimeType=" )
                .append( msgDesc.getMimeType() ).append( " address= " ).append( threadDesc.getAddress() );

        // The application instance serves as context for resources, system services and pending
        // intents throughout.
        Context context = InviApplication.getInstance();

        long timeNow = System.currentTimeMillis();
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int, so the int
        // multiplication does not overflow before widening to long.
        long weekMillis = 7 * 24 * 60 * 60 * 1000;
        // Only messages newer than this point, one week back from now, are counted.
        long timeCutoff = timeNow - weekMillis;

        InviDatabaseHelper databaseHelper = InviDatabaseHelper.getInstance();
        final NotificationManager notificationManager =
                ( NotificationManager )context.getSystemService( Context.NOTIFICATION_SERVICE );

        // Summary-block notification
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context )
                .setSmallIcon( R.drawable.ic_notification )
                .setAutoCancel( true )
                .setPriority( NotificationCompat.PRIORITY_HIGH )
                .setDefaults( NotificationCompat.DEFAULT_LIGHTS )
                ;
        if ( playSound)
        {
            // Without this call the only default set is DEFAULT_LIGHTS, so the notification stays
            // silent.
            notificationBuilder.setSound( AppModel.notificationSound );
        }

        // Received messages newer than timeCutoff; the size of this list, not msgDesc, decides
        // which layout is built below.
        ArrayList< MessageDescriptor > messages = databaseHelper.loadMessages( -1, new MessageDescriptor.MessageDeliveryStatus[] { MessageDescriptor.MessageDeliveryStatus.RECEIVED }, 0, 1000, timeCutoff);
        // Vibration needs both the user setting and a device that can vibrate.
        if ( Settings.VIBRATE.isEnabled() 
             && InviApplication.getInstance().canVibrate() )
        {
            notificationBuilder.setVibrate( VIBRATE_PATTERN );
        }

        // Broadcast sent when the notification is dismissed
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0,
                                                                  IntentUtils.createNotificationDismissedIntent(),
                                                                  PendingIntent.FLAG_UPDATE_CURRENT );

        // Messages from multiple threads should be displayed in a collocated way:
        // [SENDER NAME]:
        // [message 1 text]
        // [...]
        int totalNotificationCount = messages.size();
        // Assigned in every branch below before it becomes the content intent.
        PendingIntent threadPendingIntent;

        // Since there are multiple contacts, each message should show the sender
        // of each message
        Bitmap pictureBitmap = null;
        // More than one counted message gives an inbox layout; one or zero gives the
        // single-message view, so if msgDesc itself is not among the loaded messages the list can
        // be empty and msgDesc is shown alone.
        if ( totalNotificationCount > 1 )
        {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Thread ids of the counted messages, kept without duplicates; messages in threads 5,
            // 5 and 9 give a set of size 2.
            Set< Long > multipleSenders = new HashSet< Long >();
    
            for ( MessageDescriptor messageDescriptor : messages )
            {
                // Collect the distinct threads that have messages
                multipleSenders.add( messageDescriptor.getThreadId() );
            }

            int messageSenderCount = multipleSenders.size();
            // Messages span more than one thread, so no single thread title or intent fits.
            if ( messageSenderCount > 1 )
            {
                for ( MessageDescriptor messageDescriptor : messages )
                {
                    // Lines come from different threads, so each one asks for a sender prefix.
                    inboxStyle.addLine( buildNotificationText( messageDescriptor, true ) );
                }
                
                // The summary resource is formatted with the message count and thread count, for
                // example 3 and 2 for threads 5, 5 and 9.
                inboxStyle.setBigContentTitle( context.getString( R.string.multiple_sender_notification_title ) )
                          .setSummaryText( context.getString(R.string.multiple_sender_notification_message,
                            totalNotificationCount, messageSenderCount) );

                // No single thread to open, so tapping sends the empty intent from IntentUtils
                // instead of a thread intent.
                threadPendingIntent = PendingIntent.getActivity( context, 0,
                                                                 IntentUtils.createEmptyIntent( context ),
                                                                 PendingIntent.FLAG_ONE_SHOT );
                // With several senders the launcher icon stands in for a contact picture.
                pictureBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_launcher );
                notificationBuilder.setContentText( context.getString( R.string.multiple_sender_notification_message,
                                                    totalNotificationCount, messageSenderCount) );
            }
            
            else
            {
                // Once set it stays true, so every line after the first group message also asks
                // for a sender prefix.
                boolean shouldAddPrefix = false;
                
                for ( MessageDescriptor messageDescriptor : messages )
                {
                    if ( messageDescriptor.isGroupMessage() ) shouldAddPrefix = true;
                    inboxStyle.addLine( buildNotificationText( messageDescriptor, shouldAddPrefix ) );
                }
                
                // The title and content intent both come from threadDesc, the thread passed in by
                // the caller.
                String displayName = threadDesc.getTitleOrGroupName();
                inboxStyle.setBigContentTitle( displayName )
                          .setSummaryText( context.getString( R.string.single_sender_notification_message,
                                                              totalNotificationCount) );
                
                threadPendingIntent = createThreadPendingIntent( context, threadDesc );
                // Invi messages load the picture by username; other messages treat the username as
                // a phone number, normalise it and read a cached contact photo.
                pictureBitmap = msgDesc.isInvi() ? BitmapUtils.loadUserPicture( msgDesc.getSenderUsername() )
                        : BitmapUtils.loadCachedUserPicture( ContactPhotoHelper.normalizePhoneNumber( msgDesc.getSenderUsername() ) );
                notificationBuilder.setContentText( context.getString( R.string.single_sender_notification_message,
                                                    totalNotificationCount) );
            }
            
            // The ticker always carries a sender prefix when the message type allows it, whichever
            // layout is used.
            notificationBuilder.setTicker( buildNotificationText( msgDesc, true ) );
            notificationBuilder.setContentTitle( threadDesc.getTitleOrGroupName() );
            notificationBuilder.setStyle( inboxStyle );
            // Removes the current notification with this tag and id; the inbox notification is
            // posted again by the notify call at the end.
            notificationManager.cancel( "NotificationUtils", 1 );
        }
        
        // [SENDER NAME] : [message-text]
        else
        {

            // Single-message view, reached with one counted message or none.
            String notificationSnippet;
            String displayName = threadDesc.getTitleOrGroupName();
            notificationBuilder.setContentTitle( displayName );

            // With a content type the snippet comes from getMessageSnippet and carries no sender
            // prefix; without one buildNotificationText adds the prefix for group messages.
            if ( msgDesc.getMimeType() != null )
            {
                notificationSnippet = getMessageSnippet( msgDesc.getMimeType(), msgDesc.getAbstractMessage() );
            }
            else
            {
                notificationSnippet = buildNotificationText( msgDesc, msgDesc.isGroupMessage() );
            }
            notificationBuilder.setContentText( notificationSnippet );

            // Large icon: the sender's picture
            Bitmap largeIcon = msgDesc.isInvi() ? BitmapUtils.loadUserPicture( msgDesc.getSenderUsername() )
                    : msgDesc.isSmsOrMms() ? BitmapUtils.loadCachedUserPicture( ContactPhotoHelper.normalizePhoneNumber( msgDesc.getSenderUsername() ) )
                    : null;
            // In this view the content intent always opens the message's thread.
            threadPendingIntent = createThreadPendingIntent( context, threadDesc );
            notificationBuilder.setTicker( buildNotificationText( msgDesc, true ) );

            // ContentType is an enum, so compareTo(...) == 0 holds only for the same constant;
            // only these five image types get a big-picture attempt.
            if ( msgDesc.getMimeType() != null && ( msgDesc.getMimeType().compareTo( ContentType.IMAGE_JPEG ) == 0
                    || msgDesc.getMimeType().compareTo( ContentType.IMAGE_JPG ) == 0
                    || msgDesc.getMimeType().compareTo( ContentType.IMAGE_BMP ) == 0
                    || msgDesc.getMimeType().compareTo( ContentType.IMAGE_PNG ) == 0
                    || msgDesc.getMimeType().compareTo( ContentType.IMAGE_GIF ) == 0 ) )
            {
                // The picture comes from the message's remote image URI.
                PictureMessage pictureMessage = msgDesc.asPictureMessage();

                try
                {
                    // Picasso's get() loads synchronously and must not run on the main thread, so
                    // notifyNewMessage must be called off it when the message is an image.
                    Bitmap bitmap = Picasso.with( InviApplication.getInstance() ).load( pictureMessage.getImageRemoteUri() ).get();
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                            .bigPicture( bitmap )
                            .setSummaryText( buildNotificationText( msgDesc, msgDesc.isGroupMessage() ) );
                    notificationBuilder.setStyle( bigPictureStyle );


                } catch ( IOException e )
                {
                    // On a failed download the notification is still posted, just without the big
                    // picture.
                    e.printStackTrace();
                }
            }


            // A snippet over 30 characters replaces any style set above, including the big
            // picture; a 31-character image caption therefore shows as big text.
            if ( notificationSnippet.length() > 30 )
                notificationBuilder.setStyle( new NotificationCompat.BigTextStyle()
                        .setBigContentTitle( threadDesc.getTitleOrGroupName() )
                        .bigText( notificationSnippet ) );

            // May be null for messages that are neither Invi nor SMS/MMS, leaving the notification
            // without a large icon.
            pictureBitmap = largeIcon;
        
        }
        
        // Large icon from whichever branch ran: launcher icon, sender picture, or none.
        notificationBuilder.setLargeIcon( pictureBitmap );
        notificationBuilder.setContentIntent( threadPendingIntent );
        // Dismissing the notification sends the broadcast from
        // IntentUtils.createNotificationDismissedIntent, the same one cancelNotification sends.
        if ( pendingIntent != null )
        {
            notificationBuilder.setDeleteIntent( pendingIntent );
        }
        
        // The same tag and id as in every other method here, so this replaces any earlier
        // notification from this class.
        notificationManager.notify( "NotificationUtils", 1, notificationBuilder.build() );
    }
    
    /**
     * Posts a plain notification under the shared tag and id, so it replaces a message
     * notification and is replaced by the next one; it sets no sound and no lights.
     */
    public static void showNotification( String notificationText, String notificationTitle,
            PendingIntent pendingIntent )
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                InviApplication.getInstance() );
        notificationBuilder.setContentTitle( notificationTitle )
                .setContentText( notificationText )
                .setTicker( notificationText )
                .setSmallIcon( R.drawable.ic_notification )
                .setAutoCancel( true )
                .setContentIntent( pendingIntent )
                .setPriority( NotificationCompat.PRIORITY_DEFAULT )
                ;
        if ( Settings.VIBRATE.isEnabled() && InviApplication.getInstance().canVibrate() )
        {
            notificationBuilder.setVibrate( VIBRATE_PATTERN );
        }
        else
        {
            // No custom pattern when vibration is off or unavailable, and no DEFAULT_VIBRATE flag
            // is set either.
            notificationBuilder.setVibrate( null );
        }
        
        final NotificationManager notificationManager = (NotificationManager)InviApplication.getInstance()
                .getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.notify( "NotificationUtils", 1, notificationBuilder.build() );
    }
    
    /**
     * Cancel any existing notifications.
     */
    public static void cancelNotification()
    {
        // Removes the notification posted under the shared tag and id.
        final NotificationManager notificationManager = 
            ( NotificationManager )InviApplication.getInstance().getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.cancel( "NotificationUtils", 1 );
        
        // Sending the dismissed broadcast here makes a programmatic cancel reach the same
        // receivers as a user swipe.
        InviApplication.getInstance().sendBroadcast( IntentUtils.createNotificationDismissedIntent() );
    }

    /**
     * Returns the system default notification sound when strUri is null or parsing throws; any
     * other string is parsed as given, for example null gives DEFAULT_NOTIFICATION_URI.
     */
    public static Uri getNotificationUri( String strUri )
    {
        Uri uri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
        try
        {
            if ( strUri != null )
                uri = Uri.parse( strUri );
        }
        catch ( Exception e )
        {
            // The error is logged and the default URI is still returned.
            Logger.e( "NotificationUtils", e );
        }
        return uri;
    }

    /**
     * Plays the configured sound outside of any notification, then vibrates if the setting is on.
     */
    public static void playNotificationSound()
    {
        try
        {
            Uri soundUri = AppModel.notificationSound;
            // getRingtone can return null for an unusable URI; the resulting exception is caught
            // below, so vibration is skipped too.
            Ringtone ringtone = RingtoneManager.getRingtone( InviApplication.getInstance(), soundUri );
            ringtone.play();

            if ( Settings.VIBRATE.isEnabled() )
            {
                // Vibrates for 400 ms; unlike the notification paths this does not check
                // canVibrate.
                InviApplication.getInstance().vibrate( 400 );
            }
        }
        catch ( Exception e )
        {
            Logger.e( "NotificationUtils", e );
        }
    }

    /**
     * Produces "<sender>: <snippet>" or just "<snippet>"; the message's abstract message must be a
     * DefaultMessage, or the cast throws ClassCastException.
     */
    private static String buildNotificationText( MessageDescriptor msgDesc, boolean showSender )
    {
        StringBuilder sb = new StringBuilder();
        // The prefix needs both the message's own permission and the caller's showSender flag.
        if ( ( ( DefaultMessage ) msgDesc.getAbstractMessage() ).shouldAddPrefixForNotification() && showSender)
        {
            sb.append( msgDesc.getSenderDisplayName() ).append( ": " );
        }

        String notifSnippet = msgDesc.getNotificationsSnippet();

        // A known content type is mapped by getMessageSnippet; otherwise the stored notifications
        // snippet is used.
        String snippet = msgDesc.getMimeType() != null ?
                getMessageSnippet( msgDesc.getMimeType(), msgDesc.getAbstractMessage() ) : notifSnippet;

        sb.append( snippet );

        return sb.toString();
    }

    /**
     * Maps a content type to its snippet text. Text and media types take the text from the message.
     */
    public static String getMessageSnippet( ContentType contentType, BaseMessage baseMessage )
    {
        // GAME, LOCATION, URL and the site types return fixed resource strings and never read
        // baseMessage.
        String retVal;

        switch ( contentType )
        {
            case GAME:
                retVal = InviApplication.getInstance().getString( R.string.snippet_game_2048_share );
                break;
            case LOCATION:
                retVal = InviApplication.getInstance().getString( R.string.snippet_location );
                break;
            case TEXT_PLAIN :
            case TEXT_XVCARD :
            case IMAGE_JPEG :
            case IMAGE_JPG :
            case IMAGE_BMP :
            case IMAGE_PNG :
            case IMAGE_GIF :
            case AUDIO_MPEG :
            case AUDIO_MP3 :
            case AUDIO_AAC :
            case AUDIO_3GPP :
            case VIDEO_MP4 :
            case VIDEO_3GPP :
                // Text and media types require baseMessage to be a DefaultMessage.
                DefaultMessage defaultMessage = ( DefaultMessage ) baseMessage;
                retVal = defaultMessage.getSnippetText();
                break;
            case URL:
                retVal = InviApplication.getInstance().getString( R.string.snippet_chrome);
                break;
            case YOUTUBE:
                retVal = InviApplication.getInstance().getString( R.string.snippet_youtube);
                break;
            case FACEBOOK:
                retVal = InviApplication.getInstance().getString( R.string.snippet_facebook);
                break;
            case TWITTER:
                retVal = InviApplication.getInstance().getString( R.string.snippet_twitter);
                break;
            case TUMBLR:
                retVal = InviApplication.getInstance().getString( R.string.snippet_tumblr);
                break;
            case BUZZFEED:
                retVal = InviApplication.getInstance().getString( R.string.snippet_buzzfeed);
                break;
            case NINEGAG:
                retVal = InviApplication.getInstance().getString( R.string.snippet_9gag);
                break;
            case REDDIT:
                retVal = InviApplication.getInstance().getString( R.string.snippet_reddit);
                break;
            case NYTIMES:
                retVal = InviApplication.getInstance().getString( R.string.snippet_nytimes);
                break;
            case WSJ:
                retVal = InviApplication.getInstance().getString( R.string.snippet_wsj);
                break;
            // Any content type not listed returns null; StringBuilder.append in
            // buildNotificationText would then add the text "null".
            default :
                retVal = null;
                break;
        }
        return retVal;
    }



}
