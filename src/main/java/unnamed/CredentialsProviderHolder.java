/*
 * Builds one Cognito caching credentials provider at construction, from the identity pool id in
 * the bundled app_config.json with the region taken from that id's prefix, and returns that same
 * instance from the getter afterwards.
 */
package unnamed;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.sollezo.ApplicationManager;

import org.json.JSONObject;

/**
 * AWS credentials for the push registration (SNS): Amazon Cognito identities of the pool named by
 * the setting "amazon_cognito_identity_pool_id" ("region:id") of assets/app_config.json.
 */
public class CredentialsProviderHolder {

    private final AWSCredentialsProvider credentialsProvider;

    public CredentialsProviderHolder(Context context, ClientConfiguration clientConfiguration) {
        String identityPoolId = readIdentityPoolId(context);
        // The region is the text before the first colon, e.g. "eu-west-1:abc" gives "eu-west-1";
        // an id without a colon makes indexOf return -1 and substring throw.
        Regions region = Regions.fromName(identityPoolId.substring(0, identityPoolId.indexOf(':')));
        credentialsProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(), identityPoolId,
                region, clientConfiguration);
    }

    private static String readIdentityPoolId(Context context) {
        try {
            String config = ApplicationManager.getInstance(context).getApplicationConfigJsonFromAssets("app_config.json");
            return new JSONObject(config).getString("amazon_cognito_identity_pool_id");
        } catch (Exception e) {
            throw new IllegalStateException("app_config.json has no amazon_cognito_identity_pool_id", e);
        }
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }
}
