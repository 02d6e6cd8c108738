/*
 * Handles incoming FCM data messages by branching on their msg_type field. New inform, message and
 * poll pushes become one notification on the app channel, and tapping it opens the matching
 * activity with the item id. An intercom.calling push first asks the server, through an
 * asynchronous waitNewCallState request, whether the call is still ringing. Only then does it show
 * a full-screen call notification on API 29 and later, or start IncomingCallActivity directly on
 * older releases. An intercom.call_ended push cancels that call notification by its shared
 * SysConfig id.
 */
package com.dorrolix.sigmart.mlk1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirebaseMsgService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsgService";

    /**
     * Registers the app channel that the compat builder posts to. Releases before API 26 have no
     * channels, so nothing is done there. It is called before each notify so the channel exists on
     * first use.
     */
    public void createChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("app",
					getString(R.string.notification_channel_app), NotificationManager.IMPORTANCE_HIGH);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "New FCM message from: " + remoteMessage.getFrom());

        // If a message payload exists
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

			Map<String, String> data = remoteMessage.getData();
			String msgType = data.get("msg_type");
			Integer id;
			// A data payload without msg_type is logged and dropped. A msg_type matching none of
			// the branches below is silently ignored.
			if (msgType == null) {
            	Log.e(TAG, "No msg_type field");
				return;
			}

			if (msgType.equals("inform.new") || msgType.equals("msg.new") || msgType.equals("poll.new")) {
				// Common settings for the app channel. The title, text and tap action are added by
				// whichever of the three branches below matches msgType.
				NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "app")
						.setSmallIcon(R.drawable.ic_notification)
						.setAutoCancel(true)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setCategory(NotificationCompat.CATEGORY_MESSAGE)
						.setPriority(NotificationCompat.PRIORITY_HIGH);

				if (msgType.equals("inform.new")) {
					// The id string is parsed with Integer.parseInt, so a missing or non-numeric
					// id throws NumberFormatException here. The value is stored as a long because
					// InformActivity reads it with getLong.
					id = Integer.parseInt(data.get("id"));
					Intent intent = new Intent(this, InformActivity.class);
					Bundle b = new Bundle();
					b.putLong("id", id);
					intent.putExtras(b);
					// Request code 0 with FLAG_UPDATE_CURRENT means a later push for the same
					// activity class reuses this PendingIntent and overwrites its id extra.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					nb = nb.setContentTitle(getResources().getString(R.string.notification_new_inform))
							.setContentText(getResources().getString(R.string.notification_press_to_open))
							.setContentIntent(contentIntent);
				}

				if (msgType.equals("msg.new")) {
					id = Integer.parseInt(data.get("id"));
					Intent intent = new Intent(this, MessageActivity.class);
					Bundle b = new Bundle();
					b.putLong("id", id);
					intent.putExtras(b);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					nb = nb.setContentTitle(getResources().getString(R.string.notification_new_message))
							.setContentText(getResources().getString(R.string.notification_press_to_open))
							.setContentIntent(contentIntent);
				}

				if (msgType.equals("poll.new")) {
					id = Integer.parseInt(data.get("id"));
					Intent intent = new Intent(this, PollActivity.class);
					Bundle b = new Bundle();
					b.putLong("id", id);
					intent.putExtras(b);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					nb = nb.setContentTitle(getResources().getString(R.string.notification_new_poll))
							.setContentText(getResources().getString(R.string.notification_press_to_open))
							.setContentIntent(contentIntent);
				}

				Notification notification = nb.build();

				createChannel();
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// With the fixed id 1, each new inform, message or poll notification replaces the
				// one still showing instead of stacking.
				notificationManager.notify(1, notification);
			}
			else if (msgType.equals("intercom.calling")) {
				// Without call_id there is nothing to ask the server about, so the push is
				// dropped.
				if (data.get("call_id") == null) {
					Log.e(TAG, "No call_id field");
					return;
				}
				// Declared final so the anonymous callback below can capture them.
				final Integer callId = Integer.parseInt(data.get("call_id"));
				final String videoUri = data.get("video_uri");


				// The call's current state is checked before any ringing UI appears. Only the
				// answer calling leads to a notification or activity; any other state, an empty
				// body or an unsuccessful response is only logged.
				Call<StringResponse> call = ServiceUtils.getClientService().waitNewCallState(callId);
				call.enqueue(new Callback<StringResponse>() {
					@Override
					public void onResponse(Call<StringResponse> call, Response<StringResponse> response) {
						Log.d(TAG, "waitNewCallState() responded");
						if (response.isSuccessful()) {
							StringResponse result = response.body();
							if (result != null && result.result != null) {
								Log.d(TAG, "waitNewCallState(): state: " + result.result);
								if (result.result.equals("calling")) {
									// From API 29, apps in the background may not start activities
									// directly, so a full-screen intent notification is used
									// instead. Older releases launch the activity straight away in
									// the else branch.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
										Log.d(TAG, "Running on API 29 or higher");

										Intent notify = new Intent(getApplicationContext(), IncomingCallActivity.class)
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
														Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
														Intent.FLAG_ACTIVITY_NO_ANIMATION |
														Intent.FLAG_ACTIVITY_CLEAR_TASK)
												.putExtra("video_uri", videoUri)
												.putExtra("call_id", callId);

										NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

										// Creating a channel with an id that already exists
										// updates only its name and description. The sound set
										// below therefore takes effect only when the channel is
										// first created.
										NotificationChannel chan = new NotificationChannel(
												SysConfig.INCOMING_CALL_NOTIFICATION_CHANNEL,
												getString(R.string.notification_incoming_call),
												NotificationManager.IMPORTANCE_HIGH);

										Uri soundUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ringtone", ""));

										chan.setSound(
												soundUri,
												new AudioAttributes.Builder()
														.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
														.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
														.build()
										);
										manager.createNotificationChannel(chan);

										// The full-screen intent opens IncomingCallActivity with
										// the video URI and call id. setAutoCancel removes the
										// notification once it is tapped.
										Notification notification = new Notification.Builder(getApplicationContext(), SysConfig.INCOMING_CALL_NOTIFICATION_CHANNEL)
												.setContentTitle(getString(R.string.app_name))
												.setContentText(getString(R.string.notification_incoming_call_text))
												.setSmallIcon(R.drawable.ic_notification)
												.setFullScreenIntent(PendingIntent.getActivity(getApplicationContext(), 0, notify, PendingIntent.FLAG_UPDATE_CURRENT), true)
												.setCategory(Notification.CATEGORY_CALL)
												.setAutoCancel(true)
												.setVisibility(Notification.VISIBILITY_PUBLIC)
												.build();
										// This id is shared with the timeout below and with the
										// intercom.call_ended branch, so either one can cancel
										// this exact notification.
										manager.notify(SysConfig.INCOMING_CALL_NOTIFICATION_ID, notification);
										// Removes the ringing notification after
										// INCOMING_CALL_NOTIFICATION_TIMEOUT_MS if neither the
										// user nor a call_ended push has already removed it.
										Handler h = new Handler();
										long delayInMilliseconds = SysConfig.INCOMING_CALL_NOTIFICATION_TIMEOUT_MS;
										h.postDelayed(new Runnable() {
											@Override
											public void run() {
												manager.cancel(SysConfig.INCOMING_CALL_NOTIFICATION_ID);
											}
										}, delayInMilliseconds);
									}
									else {
										Intent intent = new Intent(getApplicationContext(), IncomingCallActivity.class);
										intent.putExtra("video_uri", videoUri);
										intent.putExtra("call_id", callId);
										// NEW_TASK is needed to start an activity from a service
										// context, and CLEAR_TASK combined with it clears the
										// existing task before the call screen starts.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
												Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
												Intent.FLAG_ACTIVITY_NO_ANIMATION |
												Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
									}
								} else {
									Log.d(TAG, "Invalid call state: " + result.result);
								}
							} else {
								Log.d(TAG, "Result is null");
							}
						}
						else {
							Log.d(TAG, "Not successfull call");
						}
					}

					@Override
					public void onFailure(Call<StringResponse> call, Throwable t) {
						// On a network failure no call UI is shown.
						t.printStackTrace();
					}
				});

			} else if (msgType.equals("intercom.call_ended")) {
				Log.d(TAG, "Call ended push");

				// Cancelling an id with no notification showing has no effect, so this push can
				// arrive even when nothing rang.
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(SysConfig.INCOMING_CALL_NOTIFICATION_ID);
			}
        }
    }
}
