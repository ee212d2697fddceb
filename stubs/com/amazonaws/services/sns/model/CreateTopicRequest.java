// Stand-in for the AWS SNS model class of the same name (com.amazonaws:aws-android-sdk-sns), which
// no registry here serves. Only the members the app and the in-memory client use.
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

public class CreateTopicRequest extends AmazonWebServiceRequest {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
