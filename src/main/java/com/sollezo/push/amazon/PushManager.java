package com.sollezo.push.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.logging.OnScreenLogging;
import com.sollezo.push.PushUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class registers the device with Amazon SNS so it receives push notifications.
 */
public class PushManager implements GCMTokenHelper.GCMTokenUpdateObserver {

    public Context context;
    public final String platformApplicationArn;
    public final AmazonSNS snsClient;
    public SnsTopic topic;
    public String endpointArn;
    public final GCMTokenHelper gcmTokenHelper;

    public PushManager(Context context,
                GCMTokenHelper gcmTokenHelper,
                final AWSCredentialsProvider credentialsProvider,
                final String platformApplicationArn,
                final ClientConfiguration clientConfiguration,
                final String snsTopic,
                final Regions region) {

        this.gcmTokenHelper = gcmTokenHelper;
        this.context = context;
        this.platformApplicationArn = platformApplicationArn;
        this.topic = new SnsTopic(snsTopic);

        snsClient = new AmazonSNSClient(credentialsProvider, clientConfiguration);
        snsClient.setRegion(Region.getRegion(region));

        // Get the previously registered platform application ARN.
        final SharedPreferences preferences = ApplicationManager.getInstance(context).getAppSharedPreferences();
        final String storedPlatformApplicationArn = preferences.getString(
                "SHARED_PREFS_PREVIOUS_PLATFORM_APPLICATION", "");

        // Check if the platform application ARN changed. If so, force a refresh of both the
        // token and Amazon SNS platform endpoint.
        if (!storedPlatformApplicationArn.equalsIgnoreCase(platformApplicationArn)) {
            OnScreenLogging.logOnScreen("SNS: Platform application ARN changed or not set. " +
                    "Triggering SNS endpoint refresh.");
            storeEndpointArn(this.context, "");
            this.endpointArn = "";
        } else {
            this.endpointArn = getStoredEndpointArn(this.context);
        }

        this.gcmTokenHelper.setTokenUpdateObserver(this);
    }

    /**
     * Creates the platform endpoint of this device, with the topic name as custom user data,
     * and keeps its ARN.
     *
     * @param topic whose name is sent as custom user data
     */
    public final void createPlatformEndpoint(final SnsTopic topic) {
        final CreatePlatformEndpointRequest createPlatformEndpointRequest =
                new CreatePlatformEndpointRequest();
        createPlatformEndpointRequest.setPlatformApplicationArn(platformApplicationArn);
        createPlatformEndpointRequest.setToken(gcmTokenHelper.getToken());
        createPlatformEndpointRequest.withCustomUserData(topic.getName());

        CreatePlatformEndpointResult createEndpointResponse = snsClient.createPlatformEndpoint(createPlatformEndpointRequest);
        endpointArn = createEndpointResponse.getEndpointArn();

        OnScreenLogging.logOnScreen("SNS Endpoint Arn: " + endpointArn);
        Log.d("SNS", "endpoint arn: "+endpointArn);
    }

    /**
     * Creates the topic or division in Amazon SNS
     *
     * @param topic to be created
     */
    public final void createTopic(SnsTopic topic) {
        CreateTopicRequest createTopicRequest = new CreateTopicRequest();
        createTopicRequest.setName(topic.getName());
        snsClient.createTopic(createTopicRequest);
    }

    /**
     * Validates if exists the endpoint for current SNS user
     *
     * @return true when an endpoint ARN is known.
     */
    public final boolean hasEndpointArn() {
        return this.endpointArn != null && !this.endpointArn.isEmpty();
    }

    /**
     * Validates if is necessary to create a new endpoint for current SNS user
     *
     * @return true when the endpoint should be created again.
     */
    public final boolean needsEndpointRefresh() {
        boolean tokenOutOfSync = false;
        boolean endpointDisabled = false;
        String tokenLocal =
                ApplicationManager.getInstance(context).getAppSharedPreferences().getString(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN, null);

        try {
            GetEndpointAttributesRequest getEndpointAttributesRequest = new GetEndpointAttributesRequest().withEndpointArn(endpointArn);
            GetEndpointAttributesResult getEndpointAttributesResult = snsClient.getEndpointAttributes(getEndpointAttributesRequest);
            Map<String, String> attributes = getEndpointAttributesResult.getAttributes();
            tokenOutOfSync = !attributes.get("Token").equals(tokenLocal);
            endpointDisabled = !attributes.get("Enabled").equalsIgnoreCase("true");
        } catch (Exception e) {
            tokenOutOfSync = true;
        }

        return tokenOutOfSync || endpointDisabled;
    }

    /**
     * Gets the endpoint ARN saved in Android {@link SharedPreferences}
     *
     * @param context the Android context
     * @return the saved endpoint ARN
     */
    public final String getStoredEndpointArn(final Context context) {
        final SharedPreferences preferences = ApplicationManager.getInstance(context).getAppSharedPreferences();
        return preferences.getString(AWSConfiguration.SHARED_PREFS_KEY_ENDPOINT_ARN, null);
    }

    /**
     * Allows Amazon SNS to send notifications to our device
     *
     */
    public final void enableEndpoint() {
        final HashMap<String, String> attribs = new HashMap<String, String>();
        attribs.put("Enabled", "true");
        final SetEndpointAttributesRequest setEndpointAttributesRequest = new SetEndpointAttributesRequest();
        setEndpointAttributesRequest.setEndpointArn(endpointArn);
        setEndpointAttributesRequest.setAttributes(attribs);
        snsClient.setEndpointAttributes(setEndpointAttributesRequest);
    }

    /**
     * Saves the endpoint ARN in Android {@link SharedPreferences}
     *
     * @param context the Android context
     * @param arn     the endpoint ARN to be saved
     */
    public final void storeEndpointArn(final Context context,
                                  final String arn) {
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putString(AWSConfiguration.SHARED_PREFS_KEY_ENDPOINT_ARN, arn).apply();
    }


    /**
     * Subscribes device to the PushManager topic or division so it starts receiving
     * push notifications
     *
     * @param topic to be subscribed
     */
    public final void subscribeToTopic(SnsTopic topic) {
        final SubscribeRequest subscribeRequest = new SubscribeRequest();
        subscribeRequest.setTopicArn(topic.getTopicArn());
        subscribeRequest.setEndpoint(endpointArn);
        subscribeRequest.setProtocol("application");
        snsClient.subscribe(subscribeRequest);
    }

    @Override
    public void onGCMTokenUpdate(String token, boolean forceRefresh) {

        boolean shouldRegisterOnSNS =
                forceRefresh ||
                !(hasEndpointArn() && !needsEndpointRefresh());

        if (shouldRegisterOnSNS) {
            try {
                // A. Creates a platform endpoint and enables it.
                // B. Creates the topic and subscribes the device to it.
                // C. Stores the endpoint ARN.
                // *****************************************

                OnScreenLogging.logOnScreen("GCM Token changed or SNS endpoint not registered.");

                // Creates a platform endpoint. Returns the endpoint ARN, if it already exists
                // with the same token, it returns the existing endpoint ARN.
                createPlatformEndpoint(topic);
                OnScreenLogging.logOnScreen("Updating push enabled state.");
                enableEndpoint();
                OnScreenLogging.logOnScreen("Resubscribing to subscribed topics.");
                createTopic(topic);
                OnScreenLogging.logOnScreen("Create topic.");
                subscribeToTopic(topic);
                OnScreenLogging.logOnScreen("Push Notifications - Registered for default topic: " +
                        topic.getName());

                storeEndpointArn(context, endpointArn);

                PushUtils.setEventSNSTopicRegistered(context, false);

            } catch (Exception exception) {
                endpointArn = "";
                storeEndpointArn(context, "");
                OnScreenLogging.logOnScreen("Push Notifications - FAILED");
                Log.e("SNS", "Push Notifications - FAILED : " + exception);
                return;
            } finally {
                ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                        .putString("SHARED_PREFS_PREVIOUS_PLATFORM_APPLICATION", platformApplicationArn)
                        .apply();

                storeEndpointArn(context, endpointArn);
            }

        }

        String currentTopic = CurrentEventConfigurationProvider.getSnsTopic();
        if (EventsManager.getInstance().getCurrentEvent() != null && !TextUtils.isEmpty(currentTopic)) {
            boolean isEventSNSTopicRegistered = PushUtils.isEventSNSTopicRegistered(context);
            if (!isEventSNSTopicRegistered) {
                try {
                    SnsTopic topic = new SnsTopic(currentTopic);
                    createTopic(topic);
                    // Subscribes the device to the topic of the current event.
                    subscribeToTopic(topic);

                    PushUtils.setEventSNSTopicRegistered(context, true);
                    PushUtils.setEventSNSTopic(context, currentTopic);

                    OnScreenLogging.logOnScreen("Push Notifications - Registered for " + topic.getName() +
                            " topic.");

                    Log.d("SNS", "Push Notifications - Registered for " + topic.getName() +
                            " topic.");

                } catch (Exception e) {
                    e.printStackTrace();
                    OnScreenLogging.logOnScreen("Push Notifications - FAILED");
                    Log.e("SNS", "Push Notifications - FAILED : " + e);
                    return;
                }
            }
        }

        OnScreenLogging.logOnScreen("Push Notifications - OK ");
        Log.d("SNS", "Push Notifications - OK ");
    }

    @Override
    public void onGCMTokenUpdateFailed() {
        OnScreenLogging.logOnScreen("Push Notifications - FAILED");
        Log.e("SNS", "Push Notifications - FAILED : GCM registration failed : ");
    }

}
