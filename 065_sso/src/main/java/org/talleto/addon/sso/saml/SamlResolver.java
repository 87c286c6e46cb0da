/*
 * Checks and reads one SAML login response. Verification runs the signature checks, the time check
 * and the audience check. Reading pulls the user name, session index, email and groups out of the
 * assertion. Every path goes through getFirstAssertion, which picks the assertion once and caches
 * it in responseAssertion: a plain assertion is taken as is, while an encrypted one is first
 * decrypted with the key pair read from files under ArtifactoryHome. An instance is bound to the
 * single response it was built with.
 */
package org.talleto.addon.sso.saml;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.security.sso.SamlSettings;
import org.jalrenor.security.file.PemHelper;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureValidationProvider;
import org.opensaml.xmlsec.signature.support.provider.ApacheSantuarioSignatureValidationProviderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

public class SamlResolver {
    private static final Logger log = LoggerFactory.getLogger(SamlResolver.class);
    /**
     * Supplied by the factory, or created fresh by the two-argument constructor; it runs the time
     * check only after both signature checks pass.
     */
    private final TimesVerifyer timesVerifyer;
    private SamlSettings samlSettings;
    private ArtifactoryHome artifactoryHome;
    private Response samlResponse;
    /**
     * Lazy cache of the assertion chosen by getFirstAssertion; null until the first lookup, after
     * which every call reuses it, so an encrypted assertion is decrypted at most once.
     */
    private Assertion responseAssertion;


    SamlResolver(Response samlResponse, SamlSettings samlSettings) {
        this(samlResponse, samlSettings, new TimesVerifyer());
    }

    SamlResolver(Response samlResponse, SamlSettings samlSettings, TimesVerifyer timesVerifyer) {
        this.samlResponse = samlResponse;
        this.samlSettings = samlSettings;
        // Captured at construction; only the encrypted path uses it, to locate the private and
        // public key files.
        this.artifactoryHome = ArtifactoryHome.get();
        this.timesVerifyer = timesVerifyer;
    }

    void verifySamlLoginResponse() throws SamlException {
        // When the settings hold no certificate, falls back to the certificate of a freshly built
        // SamlSettings; the chosen PEM text becomes the X.509 credential the signature must verify
        // against.
        String certificateString = Optional.ofNullable(samlSettings.getCertificate())
                .orElse(new SamlSettings().getCertificate());
        Credential credential = new BasicX509Credential(SamlUtils.createCertificate(certificateString));
        verifySamlLoginResponse(credential);
    }

    /**
     * Fails when the assertion has no AudienceRestriction, or when none of them lists an audience
     * whose host equals the host of baseUrl. A missing Conditions element surfaces as the
     * SamlException from resolveAudienceRestriction, while a malformed URL escapes as
     * IllegalStateException from stringToUrl rather than as SamlException.
     */
    void verifyAudienceRestriction(final String baseUrl) throws SamlException {
        List<AudienceRestriction> audienceRestrictionList = resolveAudienceRestriction();
        if (CollectionUtils.isNotEmpty(audienceRestrictionList)) {
            boolean foundAudienceMatch = audienceRestrictionList.stream()
                    .anyMatch(audienceRestriction -> isAudienceMatch(baseUrl, audienceRestriction));
            if (!foundAudienceMatch) {
                throw new SamlException(
                        "Audience restriction validation failed. No matching audience found. Expected: " + baseUrl);
            }
        } else {
            throw new SamlException(
                    "Failed to verify Audience restriction - Missing '<saml:AudienceRestriction>' element in assertion");
        }
    }

    /**
     * Only hosts are compared, so scheme, port and path are ignored: a base URL and an audience on
     * the same host but with a different port or context path still match. The comparison uses
     * String.equals and is therefore case-sensitive.
     */
    private boolean isAudienceMatch(final String baseUrl, final AudienceRestriction audienceRestriction) {
        URL artifactoryUrl = stringToUrl(baseUrl);
        return audienceRestriction.getAudiences().stream().anyMatch(audience ->
                artifactoryUrl.getHost()
                        .equals(stringToUrl(audience.getAudienceURI()).getHost())
        );
    }

    /**
     * Checks run in a fixed order: reject a response with more than one Assertion element, require
     * a signature on the assertion itself (a signature on the Response alone does not count),
     * check it against the SAML signature profile, verify it cryptographically with the
     * credential, then hand the assertion to timesVerifyer. SamlExceptions pass through unchanged;
     * any other failure is logged and wrapped, so callers only ever see SamlException.
     */
    void verifySamlLoginResponse(Credential credential) throws SamlException {
        try {
            // Runs on the raw DOM before any assertion is picked. Two Assertion elements anywhere
            // in the tree, nested or not, fail with the same message as a bad signature.
            // EncryptedAssertion elements have a different local name and are not counted.
            if (getSamlAttackInfo() > 1) {
                throw new SamlException("Failed to verify response signature.");
            }
            Assertion assertion = getFirstAssertion();
            SignatureValidationProvider validationProvider = new ApacheSantuarioSignatureValidationProviderImpl();
            Signature signature = assertion.getSignature();
            if (signature == null) {
                throw new SamlException(
                        "SAML response verification failure. A signed assertion is missing - please reconfigure IdP");
            }
            // Structural check per the SAML signature profile, done before the provider performs
            // the cryptographic check against the credential.
            new SAMLSignatureProfileValidator().validate(signature);
            validationProvider.validate(signature, credential);
            // Time checks come last, so they are only reached by an assertion whose signature has
            // already been verified.
            timesVerifyer.assertNotBeforeAndNotOnOrAfter(assertion);
        } catch (SamlException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to verify response signature", e);
            throw new SamlException("Failed to verify response signature", e);
        }
    }

    // Counts all Assertion elements in the response DOM; more than one is rejected by the caller
    private int getSamlAttackInfo() throws XPathExpressionException {
        // A new factory and a new compiled expression are built on every call; local-name()
        // matches Assertion elements whatever their namespace prefix.
        XPathFactory xpathfactory = XPathFactory.newInstance();
        XPath xpath = xpathfactory.newXPath();
        XPathExpression expr = xpath.compile("//*[local-name()='Assertion']");
        return ((NodeList) expr.evaluate(samlResponse.getDOM(), XPathConstants.NODESET)).getLength();
    }

    /**
     * Takes the NameID value from the Subject of the first assertion. A missing Subject, a missing
     * NameID or a blank value each raise SamlException, so the result is never blank.
     */
    public String resolveUserName() throws SamlException {
        NameID nameId = getFirstNameId();
        String userName = nameId.getValue();
        if (StringUtils.isBlank(userName)) {
            throw new SamlException("Fail to resolve user name fr4om SAML login response.");
        }
        return userName;
    }

    Set<String> resolveGroups(String groupAttribute) throws SamlException {
        return getGroups(groupAttribute);
    }

    /**
     * Returns null, not an exception, when no non-blank value is found.
     */
    String resolveEmail(String emailAttribute) throws SamlException {
        return getEmail(emailAttribute);
    }

    /**
     * Uses only the first AuthnStatement; a blank or missing SessionIndex is treated as an error
     * rather than returned as null.
     */
    String resolveSessionIndex() throws SamlException {
        AuthnStatement firstAuthentication = getFirstAuthentication();
        String sessionIndex = firstAuthentication.getSessionIndex();
        if (StringUtils.isBlank(sessionIndex)) {
            throw new SamlException("Fail to find SAML session index in saml response.");
        }
        return sessionIndex;
    }

    /**
     * Conditions is required. An empty restriction list is returned as is and then rejected by
     * verifyAudienceRestriction.
     */
    List<AudienceRestriction> resolveAudienceRestriction() throws SamlException {
        Assertion assertion = getFirstAssertion();
        Conditions conditions = assertion.getConditions();
        if (conditions == null) {
            throw new SamlException("Fail to find conditions.");
        }
        return conditions.getAudienceRestrictions();
    }

    private AuthnStatement getFirstAuthentication() throws SamlException {
        Assertion assertion = getFirstAssertion();
        List<AuthnStatement> authenticationStatements = assertion.getAuthnStatements();
        Iterator<AuthnStatement> iterator = authenticationStatements.iterator();
        if (!iterator.hasNext()) {
            throw new SamlException("Fail to find SAML authentication in response.");
        }
        return iterator.next();
    }

    private NameID getFirstNameId() throws SamlException {
        Subject subject = getFirstSubject();
        NameID nameId = subject.getNameID();
        if (nameId == null) {
            throw new SamlException("Fail to find SAML NameID in subject.");
        }
        return nameId;
    }

    private Subject getFirstSubject() throws SamlException {
        Assertion assertion = getFirstAssertion();
        Subject subject = assertion.getSubject();
        if (subject == null) {
            throw new SamlException("Fail to find SAML Subject in responseAssertion.");
        }
        return subject;
    }

    /**
     * Normalizes to an empty list so the stream pipelines in getEmail and getGroups need no null
     * checks.
     */
    private List<AttributeStatement> getAssertionAttributes() throws SamlException {
        Assertion assertion = getFirstAssertion();
        if (assertion == null) {
            return Collections.emptyList();
        }
        List<AttributeStatement> attributeStatements = assertion.getAttributeStatements();
        return org.talleto.util.CollectionUtils.notNullOrEmpty(attributeStatements)
                ? attributeStatements
                : Collections.emptyList();
    }

    /**
     * Walks every attribute statement of the first assertion and returns the first non-blank
     * value, in document order, of an attribute whose name exactly equals emailAttribute. Example:
     * mail=[blank] followed by mail=[v1] yields v1, because the blank value is skipped. A null
     * emailAttribute matches nothing and yields null.
     */
    private String getEmail(String emailAttribute) throws SamlException {
        List<AttributeStatement> attributeStatements = getAssertionAttributes();
        return attributeStatements.stream()
                .map(AttributeStatement::getAttributes)
                .flatMap(Collection::stream)
                .filter(attribute -> StringUtils.isNotBlank(attribute.getName()))
                .filter(attribute -> attribute.getName().equals(emailAttribute))
                .map(Attribute::getAttributeValues)
                .flatMap(Collection::stream)
                .map(SamlUtils::extractAttributeValue)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
    }

    /**
     * Collects every non-blank value of every attribute named exactly groupAttribute, across all
     * statements. The HashSet drops duplicates and loses order: groups=[dev, ops] in one statement
     * and groups=[dev] in another yield {dev, ops}. No match gives an empty set, never null.
     */
    private Set<String> getGroups(String groupAttribute) throws SamlException {
        Set<String> groups = Sets.newHashSet();

        List<AttributeStatement> attributeStatements = getAssertionAttributes();
        attributeStatements.stream()
                .map(AttributeStatement::getAttributes)
                .flatMap(Collection::stream)
                .filter(attribute -> StringUtils.isNotBlank(attribute.getName()))
                .filter(attribute -> attribute.getName().equals(groupAttribute))
                .map(Attribute::getAttributeValues)
                .flatMap(Collection::stream)
                .map(SamlUtils::extractAttributeValue)
                .filter(StringUtils::isNotBlank)
                .forEach(groups::add);

        return groups;
    }

    /**
     * Lazily resolves and caches the assertion that every other method works on.
     * isEncryptedAssertion runs first and rejects a response holding both kinds; otherwise only
     * the first element of the chosen list is used and any further ones are ignored. Once the
     * cache is set it is returned without rechecking the response.
     */
    private Assertion getFirstAssertion() throws SamlException {
        if (responseAssertion == null) {
            if (isEncryptedAssertion()) {
                // Sets responseAssertion as a side effect instead of returning the assertion.
                getEncryptedAssertion();
            } else {
                List<Assertion> assertions = samlResponse.getAssertions();
                Iterator<Assertion> iterator = assertions.iterator();
                if (!iterator.hasNext()) {
                    throw new SamlException("Fail to find SAML Assertion in response.");
                }
                responseAssertion = iterator.next();
            }
        }
        return responseAssertion;
    }

    private void getEncryptedAssertion() throws  SamlException {
        try {
            // The private key and the PEM text of the public certificate both come from fixed
            // files under ArtifactoryHome and are read on each decryption; read failures become
            // SamlException.
            PrivateKey privateKey = PemHelper.readPrivateKey(artifactoryHome.getArtifactorySAMLEncryptedAssertionPrivateKeyFile());
            String publicKeyStr = FileUtils.readFileToString(artifactoryHome.getArtifactorySAMLEncryptedAssertionPublicKeyFile(),
                    "UTF-8");
            responseAssertion = decryptAssertion(publicKeyStr, privateKey);
        } catch (IOException e) {
            throw new SamlException("Fail to read key from file.", e);
        }
    }

    private EncryptedAssertion getFirstEncryptedAssertion() throws SamlException {
        List<EncryptedAssertion> assertions = samlResponse.getEncryptedAssertions();
        Iterator<EncryptedAssertion> iterator = assertions.iterator();
        if (!iterator.hasNext()) {
            throw new SamlException("Fail to find SAML EncryptedAssertion in response.");
        }
        return iterator.next();
    }

    /**
     * Combines the certificate text and the private key into one credential. Decrypter gets no
     * resolver for the data key itself, so the content key must come from an EncryptedKey found by
     * the chained resolvers (inline, then EncryptedElementType, then RetrievalMethod) and
     * unwrapped with that private key.
     */
    private Assertion decryptAssertion(String certificate, PrivateKey privateKeyObj) throws SamlException{
        // Fetched before the key checks, so a response with no EncryptedAssertion reports that
        // error first.
        EncryptedAssertion encryptedAssertion = getFirstEncryptedAssertion();
        if (privateKeyObj == null) {
            throw new SamlException("Encrypted responseAssertion found but no Private key available");
        }
        if (StringUtils.isBlank(certificate)) {
            throw new SamlException("Encrypted responseAssertion found but no Public key available");
        }
        BasicX509Credential cred = new BasicX509Credential(SamlUtils.createCertificate(certificate));
        try {
            cred.setPrivateKey(privateKeyObj);
            List<EncryptedKeyResolver> list = new ArrayList<>();
            list.add(new InlineEncryptedKeyResolver());
            list.add(new EncryptedElementTypeEncryptedKeyResolver());
            list.add(new SimpleRetrievalMethodEncryptedKeyResolver());
            ChainingEncryptedKeyResolver encryptedKeyResolver = new ChainingEncryptedKeyResolver(list);

            Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(cred), encryptedKeyResolver);
            // Places the decrypted assertion as the root of a new DOM document instead of inside
            // the tree of the response.
            decrypter.setRootInNewDocument(true);
            return decrypter.decrypt(encryptedAssertion);
        } catch (DecryptionException e) {
            // The stack trace goes only to the debug log; the thrown exception keeps the message
            // but not the cause.
            log.debug("", e);
            throw new SamlException("Failed To Decrypt Assertion - " + e.getMessage());
        }
    }


    /**
     * True when any EncryptedAssertion exists. A response that also has plain assertions is
     * rejected outright, so getFirstAssertion never has to choose between the two kinds.
     */
    private boolean isEncryptedAssertion() throws SamlException {
        if (org.talleto.util.CollectionUtils.notNullOrEmpty(samlResponse.getEncryptedAssertions())) {
            if (org.talleto.util.CollectionUtils.notNullOrEmpty(samlResponse.getAssertions())) {
                throw new SamlException("SAML Response Contains assertion and encrypted assertion.");
            }
            return true;
        }
        return false;
    }

    /**
     * Turns a malformed URL into an unchecked IllegalStateException so it can be thrown from the
     * lambdas in isAudienceMatch, which may not throw checked exceptions.
     */
    static URL stringToUrl(final String url) {
        URL artifactoryUrl = null;
        try {
            artifactoryUrl = new URL(url);
        } catch (MalformedURLException e) {
            log.error("Cannot verify Audience Restriction got malformed Url: '{}'", url);
            throw new IllegalStateException("Cannot verify Audience Restriction got malformed Url: " + url, e);
        }
        return artifactoryUrl;
    }
}
