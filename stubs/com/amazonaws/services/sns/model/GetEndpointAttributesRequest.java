// Stand-in for the AWS SNS model class of the same name (com.amazonaws:aws-android-sdk-sns), which
// no registry here serves. Only the members the app and the in-memory client use.
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

public class GetEndpointAttributesRequest extends AmazonWebServiceRequest {

    private String endpointArn;

    public String getEndpointArn() {
        return endpointArn;
    }

    public GetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }
}
