/*
 * Extends the REST S3 service so that, after the base class prepares server-side encryption
 * metadata, it also adds a KMS key id header when encryption is enabled and the key id property is
 * set.
 */
package org.talleto.addon.filestore.type.jets3t.s3;

import java.util.Map;

import org.apache.http.client.CredentialsProvider;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.security.ProviderCredentials;

public class EnhancedRestS3Service extends RestS3Service {


    public EnhancedRestS3Service(ProviderCredentials credentials, String invokingApplicationDescription, CredentialsProvider credentialsProvider, Jets3tProperties jets3tProperties) {
        super(credentials, invokingApplicationDescription, credentialsProvider, jets3tProperties);
    }

	@Override
	protected void prepareServerSideEncryption(Map<String, Object> metadata, String serverSideEncryptionAlgorithm, String objectKey) {
		super.prepareServerSideEncryption(metadata, serverSideEncryptionAlgorithm, objectKey);
		// When encryption is off, the metadata keeps only what the superclass put in it.
		if(!getEnableServerSideEncryption()) return;		
		String kmsKeyId = getJetS3tProperties().getStringProperty("s3service.server-side-encryption-aws-kms-key-id", null);
		
	    // If an AWS KMS Master Key is specified add it to the headers
	    if (kmsKeyId != null) {
	    	// The header name is the service's REST header prefix followed by the fixed suffix.
	    	metadata.put(getRestHeaderPrefix() + "server-side-encryption-aws-kms-key-id", kmsKeyId);
	    }		
	}
}
