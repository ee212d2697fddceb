// Stand-in for com.amazonaws.services.sns.AmazonSNSClient (com.amazonaws:aws-android-sdk-sns),
// which no registry here serves. Nothing goes over the network: platform endpoints, topics and
// subscriptions are kept in memory for the life of the process, with SNS's own rules (an endpoint
// is found again by its token, unknown endpoints and topics are rejected, repeated subscriptions
// are not duplicated).
package com.amazonaws.services.sns;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AmazonSNSClient implements AmazonSNS {

    /** Endpoint ARN -> its attributes (Token, Enabled, CustomUserData). */
    private static final Map<String, Map<String, String>> ENDPOINTS = new HashMap<>();
    /** Topic names per region name. */
    private static final Map<String, Set<String>> TOPICS = new HashMap<>();
    /** Subscriptions as "topicArn|protocol|endpoint". */
    private static final Set<String> SUBSCRIPTIONS = new HashSet<>();

    private Region region;

    /**
     * The credentials and configuration would sign and carry requests; the in-memory service
     * needs neither.
     */
    public AmazonSNSClient(AWSCredentialsProvider awsCredentialsProvider, ClientConfiguration clientConfiguration) {
    }

    @Override
    public void setRegion(Region region) {
        this.region = region;
    }

    /**
     * Returns the endpoint of the platform application that already has this token, or creates
     * one: arn:aws:sns:region:account:endpoint/platform/application/id.
     */
    @Override
    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String applicationArn = request.getPlatformApplicationArn();
        if (applicationArn == null || !applicationArn.contains(":app/") || request.getToken() == null) {
            throw serviceException("InvalidParameter", "Invalid platform application ARN or token");
        }
        String endpointPrefix = applicationArn.replace(":app/", ":endpoint/") + "/";
        synchronized (ENDPOINTS) {
            for (Map.Entry<String, Map<String, String>> endpoint : ENDPOINTS.entrySet()) {
                // An endpoint with the same token is returned even if the request's CustomUserData
                // differs from the stored one, whereas SNS rejects such a request with
                // InvalidParameter.
                if (endpoint.getKey().startsWith(endpointPrefix)
                        && request.getToken().equals(endpoint.getValue().get("Token"))) {
                    return new CreatePlatformEndpointResult().withEndpointArn(endpoint.getKey());
                }
            }
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Token", request.getToken());
            attributes.put("Enabled", "true");
            if (request.getCustomUserData() != null) {
                attributes.put("CustomUserData", request.getCustomUserData());
            }
            String endpointArn = endpointPrefix + UUID.randomUUID();
            ENDPOINTS.put(endpointArn, attributes);
            return new CreatePlatformEndpointResult().withEndpointArn(endpointArn);
        }
    }

    @Override
    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            return new GetEndpointAttributesResult().withAttributes(new HashMap<>(getEndpoint(request.getEndpointArn())));
        }
    }

    @Override
    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            getEndpoint(request.getEndpointArn()).putAll(request.getAttributes());
        }
    }

    /**
     * Nothing is returned here, unlike the SDK's createTopic, which returns a CreateTopicResult
     * carrying the new topic's ARN.
     */
    @Override
    public void createTopic(CreateTopicRequest request) {
        if (request.getName() == null || request.getName().isEmpty()) {
            throw serviceException("InvalidParameter", "Invalid topic name");
        }
        synchronized (TOPICS) {
            Set<String> names = TOPICS.get(getRegionName());
            if (names == null) {
                names = new HashSet<>();
                TOPICS.put(getRegionName(), names);
            }
            names.add(request.getName());
        }
    }

    /**
     * Subscribes an endpoint to a topic of this client's region; both must exist.
     */
    @Override
    public void subscribe(SubscribeRequest request) {
        String topicArn = request.getTopicArn();
        synchronized (TOPICS) {
            Set<String> names = TOPICS.get(getRegionName());
            // Only the region part and the name after the last colon are checked; the ARN's
            // account part may be anything, unlike SNS, which matches the whole topic ARN.
            if (topicArn == null || !topicArn.startsWith("arn:aws:sns:" + getRegionName() + ":") || names == null
                    || !names.contains(topicArn.substring(topicArn.lastIndexOf(':') + 1))) {
                throw serviceException("NotFound", "Topic does not exist");
            }
        }
        if ("application".equals(request.getProtocol())) {
            synchronized (ENDPOINTS) {
                getEndpoint(request.getEndpoint());
            }
        }
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.add(topicArn + "|" + request.getProtocol() + "|" + request.getEndpoint());
        }
    }

    private Map<String, String> getEndpoint(String endpointArn) {
        Map<String, String> attributes = endpointArn == null ? null : ENDPOINTS.get(endpointArn);
        if (attributes == null) {
            throw serviceException("NotFound", "Endpoint does not exist");
        }
        return attributes;
    }

    private String getRegionName() {
        return region != null ? region.getName() : "us-east-1";
    }

    private static AmazonServiceException serviceException(String errorCode, String message) {
        AmazonServiceException exception = new AmazonServiceException(message);
        exception.setErrorCode(errorCode);
        exception.setServiceName("AmazonSNS");
        return exception;
    }
}
