package com.sollezo.push.amazon;

import android.content.Context;

import com.amazonaws.ClientConfiguration;

import unnamed.CredentialsProviderHolder;

public class AWSMobileClientBuilder {
    public final Context context;
    public CredentialsProviderHolder credentialsHelper;
    public ClientConfiguration clientConfiguration;

    /**
     * Constructs the builder with the specified Android context.
     *
     * @param context the Android context
     */
    public AWSMobileClientBuilder(final Context context) {
        // Ensure we don't leak an activity context
        this.context = context.getApplicationContext();
    }

    /**
     * Sets the AWS client configuration.
     *
     * @param clientConfiguration the AWS client configuration
     * @return this builder object
     */
    public AWSMobileClientBuilder setClientConfiguration(final ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
        return this;
    }

    /**
     * Sets the credentials helper used for obtaining credentials.
     *
     * @param credentialsHelper the credentials helper used for obtaining credentials
     * @return this builder object
     */
    public AWSMobileClientBuilder setCredentialsHelper(final CredentialsProviderHolder credentialsHelper) {
        this.credentialsHelper = credentialsHelper;
        return this;
    }

    /**
     * Builds the Amazon Web Services Mobile Client.
     *
     * @return the Amazon Web Services Mobile Client
     */
    public AWSMobileClient build() {
        return new AWSMobileClient(context,credentialsHelper, clientConfiguration);
    }


}
