// Stand-in for the AWS SNS model class of the same name (com.amazonaws:aws-android-sdk-sns), which
// no registry here serves. Only the members the app and the in-memory client use.
package com.amazonaws.services.sns.model;

import java.util.Map;

public class GetEndpointAttributesResult {

    private Map<String, String> attributes;

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public GetEndpointAttributesResult withAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }
}
