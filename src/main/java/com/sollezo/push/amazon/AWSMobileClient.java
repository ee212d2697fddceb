/*
 * Sets up push registration: it builds an AWS client configuration and a credentials holder and
 * passes them through AWSMobileClientBuilder. The resulting constructor wires a GCMTokenHelper to
 * a PushManager, using the application and topic ARNs from ApplicationManager. The SNS region is
 * read from the topic ARN, not from a fixed setting.
 */
package com.sollezo.push.amazon;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.sollezo.ApplicationManager;

import unnamed.CredentialsProviderHolder;

public class AWSMobileClient {

    /**
     * Initializes the AWS Mobile client.
     *
     * @param context the Android context used to initialize the client
     */
    public static void initializeMobileClientIfNecessary(final Context context) {
        final ClientConfiguration clientConfiguration =
                new ClientConfiguration();
        clientConfiguration.setUserAgent("MobileHub YOUR_MOBILE_HUB_PROJECT_ID aws-my-sample-app-android-v0.15");
        final CredentialsProviderHolder credentialsProvider =
                new CredentialsProviderHolder(context, clientConfiguration);

        // build() is called for the work its constructor does, which sets up the token helper and
        // PushManager.
        new AWSMobileClientBuilder(context)
                .setCredentialsHelper(credentialsProvider)
                .setClientConfiguration(clientConfiguration)
                .build();
    }

    public AWSMobileClient(Context context, CredentialsProviderHolder credentialsProviderHolder, ClientConfiguration clientConfiguration) {
        final GCMTokenHelper gcmTokenHelper = new GCMTokenHelper(context);

        /** ID of a specific topic or divisor in the event (only used when an specific Event topic
         * want to be subscribed) **/
        String snsTopicArn = ApplicationManager.getInstance(context).getAmazonSnsTopicArn();

        /** ID of the application ***/
        String amazonSnsArn = ApplicationManager.getInstance(context).getAmazonSnsArn();

        // The PushManager constructor registers itself as the token helper's observer, so creating
        // it before gcmTokenHelper.init() below lets it receive the token update.
        new PushManager(context,
                gcmTokenHelper,
                credentialsProviderHolder.getCredentialsProvider(),
                amazonSnsArn,
                clientConfiguration,
                snsTopicArn,
                Regions.fromName(getSnsRegion(context).getName()));

        gcmTokenHelper.init();
    }


    public static Region getSnsRegion(Context context) {
        String snsTopicArn = ApplicationManager.getInstance(context.getApplicationContext()).getAmazonSnsTopicArn();
        // The region comes from the topic ARN: "arn:aws:sns:eu-west-1:1111:news" loses its prefix
        // to become "eu-west-1:1111:news", and the text before the first colon, "eu-west-1", is
        // looked up; an ARN with no colon after the prefix makes substring throw.
        snsTopicArn = snsTopicArn.replace("arn:aws:sns:", "");
        String regionSAsString = snsTopicArn.substring(0, snsTopicArn.indexOf(":"));
        return RegionUtils.getRegion(regionSAsString);

    }
}
