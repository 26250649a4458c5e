/*
 * Publishes a notification to an Amazon SNS topic on the IntentService worker thread, reading the
 * topic, date, title and message from the intent extras. It builds a JSON message with a plain
 * default text plus a GCM payload and sends it with message structure json. It then broadcasts
 * PublishingComplete locally only when publishing did not throw.
 */
package com.fenmeno.cycling.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;
import com.fenmeno.cycling.AwsKeys;
import com.fenmeno.cycling.misc.AwsHelper;

import ble.protocol.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishingIntentService extends IntentService {
    public PublishingIntentService() {
        super("PublishingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String topicName = intent.getStringExtra("topic");
        // A missing date extra becomes 0.
        long date = intent.getLongExtra("date", 0L);
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("message");

        // The topic ARN is the helper's prefix for the region and account followed by the topic
        // extra, so that extra must be a bare topic name.
        String topicArn = AwsHelper.topicArnPrefix("us-west-2", "000000000000") + topicName;

        String region = "us-west-2";
        Regions clientRegion = Regions.fromName(region);

        // Create and configure a AmazonSNS client object.
        AWSCredentials credentials = new BasicAWSCredentials(
                AwsKeys.ACCESS_KEY,
                AwsKeys.SECRET_KEY);
        AmazonSNS snsClient = new AmazonSNSClient(credentials);
        snsClient.setRegion(Region.getRegion(clientRegion));
        snsClient.setEndpoint(ApiEndpoints.snsEndpoint);

        String jsonMessage;
        try {
            // The GCM value is itself a JSON string, such as
            // {"data":{"date":0,"title":"Hi","message":"Go"}}, nested in the outer object beside
            // the default text.
            JSONObject gcmPayloadJsonObject = new JSONObject()
                    .put("date", date)
                    .put("title", title)
                    .put("message", msg);
            JSONObject androidPayloadJsonObject = new JSONObject()
                    .put("data", gcmPayloadJsonObject);
            JSONObject messageJsonObject = new JSONObject()
                    .put("default", msg)
                    .put("GCM", androidPayloadJsonObject.toString());
            new StringBuilder("Generated JSON:\n").append(messageJsonObject.toString(2));

            jsonMessage = messageJsonObject.toString();

        } catch (JSONException e) {
            jsonMessage = "{ \\\"default\\\":\\\"" + msg + "\\\"}";
        }

        // Publish a message to an Amazon SNS topic.
        PublishRequest publishRequest = new PublishRequest(topicArn, jsonMessage);
        // With structure json, SNS reads the message as per-protocol texts keyed by protocol name,
        // which is why the outer object has the default and GCM keys.
        publishRequest.setMessageStructure("json");
        try {
            snsClient.publish(publishRequest);
        } catch (AmazonClientException e) {
            // A failed publish returns without the completion broadcast, so listeners only hear
            // about successful sends.
            return;
        }

        Intent broadCastIntent = new Intent("PublishingComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);
    }
}
