// Stand-in for the AWS SNS client interface (com.amazonaws:aws-android-sdk-sns), which no registry
// here serves. Only the calls the app makes.
package com.amazonaws.services.sns;

import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;

/**
 * Holds only the app's SNS calls. Unlike the SDK, createTopic and subscribe here return nothing,
 * not result objects.
 */
public interface AmazonSNS {

    void setRegion(Region region);

    CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest createPlatformEndpointRequest);

    GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest getEndpointAttributesRequest);

    void setEndpointAttributes(SetEndpointAttributesRequest setEndpointAttributesRequest);

    void createTopic(CreateTopicRequest createTopicRequest);

    void subscribe(SubscribeRequest subscribeRequest);
}
