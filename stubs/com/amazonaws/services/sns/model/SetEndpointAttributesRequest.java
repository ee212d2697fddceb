// Stand-in for the AWS SNS model class of the same name (com.amazonaws:aws-android-sdk-sns), which
// no registry here serves. Only the members the app and the in-memory client use.
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

import java.util.Map;

public class SetEndpointAttributesRequest extends AmazonWebServiceRequest {

    private String endpointArn;
    private Map<String, String> attributes;

    public String getEndpointArn() {
        return endpointArn;
    }

    public void setEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
