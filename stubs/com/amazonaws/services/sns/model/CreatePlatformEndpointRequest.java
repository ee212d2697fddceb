// Stand-in for the AWS SNS model class of the same name (com.amazonaws:aws-android-sdk-sns), which
// no registry here serves. Only the members the app and the in-memory client use.
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

public class CreatePlatformEndpointRequest extends AmazonWebServiceRequest {

    private String platformApplicationArn;
    private String token;
    private String customUserData;

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public void setPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCustomUserData() {
        return customUserData;
    }

    public CreatePlatformEndpointRequest withCustomUserData(String customUserData) {
        this.customUserData = customUserData;
        return this;
    }
}
