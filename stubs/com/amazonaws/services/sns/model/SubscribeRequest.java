// Stand-in for the AWS SNS model class of the same name (com.amazonaws:aws-android-sdk-sns), which
// no registry here serves. Only the members the app and the in-memory client use.
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

public class SubscribeRequest extends AmazonWebServiceRequest {

    private String topicArn;
    private String protocol;
    private String endpoint;

    public String getTopicArn() {
        return topicArn;
    }

    public void setTopicArn(String topicArn) {
        this.topicArn = topicArn;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
