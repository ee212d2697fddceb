// Stand-in for the AWS SNS model class of the same name (com.amazonaws:aws-android-sdk-sns), which
// no registry here serves. Only the members the app and the in-memory client use.
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {

    private String endpointArn;

    public String getEndpointArn() {
        return endpointArn;
    }

    public CreatePlatformEndpointResult withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }
}
