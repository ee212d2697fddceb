package com.sollezo.push.amazon;

/**
 * An Amazon SNS topic, known by its ARN (arn:aws:sns:region:account:name).
 */
public class SnsTopic {

    private final String topicArn;

    public SnsTopic(String topicArn) {
        this.topicArn = topicArn;
    }

    public String getTopicArn() {
        return topicArn;
    }

    /**
     * The last part of the ARN.
     */
    public String getName() {
        return topicArn.substring(topicArn.lastIndexOf(':') + 1);
    }
}
