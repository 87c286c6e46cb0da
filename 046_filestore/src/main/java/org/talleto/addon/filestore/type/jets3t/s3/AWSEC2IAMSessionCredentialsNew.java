/*
 * Loads temporary session credentials for an IAM role over HTTP and keeps them current, with an
 * optional custom base URL in place of the library's default. The static loaders build the request
 * URL, fetch the role's JSON and pass it to the parser, which checks the status and builds a new
 * instance that carries the same base URL. refreshFromEC2InstanceData uses that stored URL to load
 * fresh credentials and copies their key, secret, token and expiration into the existing object.
 */
package org.talleto.addon.filestore.type.jets3t.s3;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.jets3t.service.security.AWSEC2IAMSessionCredentials;
import org.jets3t.service.utils.RestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSEC2IAMSessionCredentialsNew extends AWSEC2IAMSessionCredentials {
	private static final Logger artifactoryLog = LoggerFactory.getLogger(AWSEC2IAMSessionCredentialsNew.class);

    /**
     * Null or blank means refreshes use the inherited baseCredentialsUrl.
     */
    private String customBaseCredentialsUrl = null;

	public AWSEC2IAMSessionCredentialsNew(String awsAccessKey,	String awsSecretAccessKey, String sessionToken, String roleName, Date expiration, boolean automaticRefreshEnabled, String urlBase) {

		super(awsAccessKey, awsSecretAccessKey, sessionToken, roleName, expiration, automaticRefreshEnabled);
        customBaseCredentialsUrl = urlBase;

		artifactoryLog.debug("roleName: {}", roleName);
		artifactoryLog.debug("expiration: {}", expiration);
		artifactoryLog.debug("automaticRefreshEnabled: {}", automaticRefreshEnabled);
		// awsAccessKey must be non-null here, because its length is read to log only its second
		// half.
		artifactoryLog.trace("awsAccessKey: {}", awsAccessKey.substring(awsAccessKey.length() / 2, awsAccessKey.length()));
	}


	@Override
    public synchronized void refreshFromEC2InstanceDataIfNearExpiration() {
		artifactoryLog.debug("automaticRefreshEnabled is: {}", automaticRefreshEnabled);
		artifactoryLog.debug("isNearExpiration is: {}", isNearExpiration());

        // This branch only logs; whether a refresh happens is left to the superclass call below.
        if (this.automaticRefreshEnabled && isNearExpiration()) {
        	artifactoryLog.debug("automaticRefreshEnabled is true and near expiration is true");
        }

        super.refreshFromEC2InstanceDataIfNearExpiration();
    }

    /**
     * Compares the time left before expiration with 15 minutes (60 * 15 * 1000 = 900000 ms). For
     * example, 10 minutes left gives 600000 <= 900000, so true; an expiration already past gives a
     * negative difference, also true.
     */
    public boolean isNearExpiration() {
		Date now = new Date();
		long difference = expiration.getTime() - now.getTime();
		long diffOf15MinsInMS = 60 * 15 * 1000;
		artifactoryLog.debug("Now date: {}", now);
		artifactoryLog.debug("Difference: {}", difference);
		artifactoryLog.debug("Diff Of 15 mins in MS: {}", diffOf15MinsInMS);
		artifactoryLog.debug("Is near expiration: {}" , (difference <= diffOf15MinsInMS));

		return difference <= diffOf15MinsInMS;
    }

    public void refreshFromEC2InstanceData() {
		artifactoryLog.debug("Updating expiration: {}", expiration);
		artifactoryLog.trace("Updating awsAccessKey: {}", this.accessKey.substring(this.accessKey.length() / 2, this.accessKey.length()));

        String baseUrl;

        // isNotBlank treats null, empty and whitespace-only as unset, so those fall back to the
        // inherited default URL.
        if (StringUtils.isNotBlank(customBaseCredentialsUrl))
            baseUrl = customBaseCredentialsUrl;
        else
            baseUrl = baseCredentialsUrl;

        artifactoryLog.debug("Using credentials base URL: {}", baseUrl);
        
		// A load failure surfaces here as a RuntimeException and leaves every field of this object
		// unchanged.
		AWSEC2IAMSessionCredentials loadedCredentials = loadFromEC2InstanceDataNew(baseUrl, this.roleName, this.automaticRefreshEnabled);
		
		artifactoryLog.debug("Updating expiration: {}", loadedCredentials.getExpiration());
		artifactoryLog.trace("Updating awsAccessKey: {}", loadedCredentials.getAccessKey().substring(loadedCredentials.getAccessKey().length() / 2, loadedCredentials.getAccessKey().length()));

		// Copies the loaded values into this object instead of replacing it, so code holding this
		// instance sees the new credentials.
		this.accessKey = loadedCredentials.getAccessKey();
		this.secretKey = loadedCredentials.getSecretKey();
				
		this.sessionToken = loadedCredentials.getSessionToken();
		this.expiration = loadedCredentials.getExpiration();
	}
	
	public static AWSEC2IAMSessionCredentials loadFromEC2InstanceDataNew(String urlPrefix, String roleName, boolean automaticRefreshEnabled) {
		try {
			String url = urlPrefix;
			// Adds a slash only when missing, so a prefix of ".../credentials" and one of
			// ".../credentials/" both become ".../credentials/" followed by the role name.
			if (! url.endsWith("/")) {
				url += "/";
			}
			url += roleName;
			
			artifactoryLog.debug("Sending Get request for IAM role data to url: {}", url);
			String iamRoleData = RestUtils.httpGetUrlAsString(url);
			return parseEC2InstanceDataNew(iamRoleData, roleName, automaticRefreshEnabled, urlPrefix);
		} catch (Exception ex) {
			// Wraps every checked or runtime failure, including HTTP and parse errors, in an
			// unchecked exception.
			throw new RuntimeException(ex);
		}
	}
	public static AWSEC2IAMSessionCredentials loadFromEC2InstanceDataNew(String roleName, boolean automaticRefreshEnabled) {
		return loadFromEC2InstanceDataNew(AWSEC2IAMSessionCredentials.baseCredentialsUrl, roleName, automaticRefreshEnabled);
	}
	
	public static AWSEC2IAMSessionCredentials parseEC2InstanceDataNew(String iamRoleData, String roleName, boolean automaticRefreshEnabled, String urlPrefix)
    	throws JsonProcessingException, IOException, ParseException {
		artifactoryLog.debug("Parsing IAM role data for role: {}", roleName);
		
		ObjectMapper jsonMapper = new ObjectMapper();
		JsonNode node = jsonMapper.readTree(iamRoleData);
		
		// findValuesAsText searches the whole tree and get(0) takes the first match; a missing
		// field gives an empty list, so get(0) throws.
		String resultCode = node.findValuesAsText("Code").get(0);
		if (! resultCode.equals("Success")) {
			throw new RuntimeException("Status 'Code' != 'Success'");
		}
		String accessKey = node.findValuesAsText("AccessKeyId").get(0);
		String secretKey = node.findValuesAsText("SecretAccessKey").get(0);
		String sessionToken = node.findValuesAsText("Token").get(0);
		Date expiration = ServiceUtilsNew.parseIso8601DateNew(node.findValuesAsText("Expiration").get(0));
		// Passing urlPrefix on keeps later refreshes of the new object pointed at the same base
		// URL.
		return new AWSEC2IAMSessionCredentialsNew(accessKey, secretKey, sessionToken, roleName, expiration, automaticRefreshEnabled, urlPrefix);
	}
}
