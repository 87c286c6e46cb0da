/*
 * Tests SAML single sign-on end to end against a booted program that acts as the service provider.
 * Each test first calls start, which trusts a freshly generated identity-provider certificate,
 * boots the program and initializes OpenSAML; the builders and the signer used afterwards depend
 * on that. Login responses are built with OpenSAML, signed, base64-encoded and posted over a real
 * HTTP client that never follows redirects. Tests read the 302 Location and Set-Cookie headers
 * directly and replay the session cookie on later GETs. stop closes the program after every test.
 */
package org.talleto.addon.sso;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.talleto.addon.sso.saml.SamlUtils;
import org.talleto.addon.sso.saml.wicket.SamlConfigurationPage;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.security.UserGroupService;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.MutableGroupInfo;
import org.talleto.security.SingleSignOnService;
import org.talleto.security.UserInfo;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;

import javax.xml.namespace.QName;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SAML: the start as the service provider; the test plays the identity provider, signing its login responses with a
 * key pair it makes, and posts them as a browser would (HTTP-POST binding).
 */
class SamlJobsTest {

    /**
     * JUnit gives each test a new directory, used both as the program's home and as the place
     * keytool writes its PKCS12 stores.
     */
    @TempDir
    File home;

    /**
     * Redirects are never followed, so the tests can check the 302 itself and read its Location
     * and Set-Cookie headers instead of landing on the redirect target.
     */
    private final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    /**
     * Set by start; the matching certificate is configured as saml.certificate, so only responses
     * signed with this key should verify.
     */
    private PrivateKey idpKey;
    private X509Certificate idpCertificate;

    /**
     * @param anonymousAccess false: the SAML routes are let through by the add-on's interceptors alone
     */
    private void start(boolean anonymousAccess) throws Exception {
        // A new key pair for every test, so the trusted certificate is always one the test itself
        // created.
        KeyStore idp = keyPair("idp");
        idpKey = (PrivateKey) idp.getKey("idp", "secret".toCharArray());
        idpCertificate = (X509Certificate) idp.getCertificate("idp");
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        if (!anonymousAccess) {
            // An empty value removes the anonymous permissions, which is why the logout test
            // expects 401 from whoami once the session is gone.
            settings.setProperty("anonymous.permissions", "");
        }
        settings.setProperty("saml.loginUrl", "http://127.0.0.1/idp/login");
        settings.setProperty("saml.logoutUrl", "http://127.0.0.1/idp/logout");
        settings.setProperty("saml.serviceProviderName", "talleto");
        // getEncoded gives the DER bytes of the certificate; the setting carries them as base64.
        settings.setProperty("saml.certificate", Base64.getEncoder().encodeToString(idpCertificate.getEncoded()));
        // Group sync and these attribute names must match the "groups" and "mail" attributes that
        // loginResponse puts into every assertion.
        settings.setProperty("saml.syncGroups", "true");
        settings.setProperty("saml.groupAttribute", "groups");
        settings.setProperty("saml.emailAttribute", "mail");
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        // Fills OpenSAML's builder, marshaller and signer registries, which build, attribute and
        // loginResponse all rely on.
        InitializationService.initialize();
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
    }

    /**
     * Runs the JDK's own keytool to create a 2048-bit RSA key with a self-signed SHA256withRSA
     * certificate, valid two days, in home/<alias>.p12 with store and key password "secret", then
     * loads that store back.
     */
    private KeyStore keyPair(String alias) throws Exception {
        File store = new File(home, alias + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-dname",
                "CN=" + alias, "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A nonzero exit from keytool fails the test here, before any attempt to load a store that
        // may not exist; inheritIO puts keytool's output in the test log.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        return keyStore;
    }

    /**
     * Looks up the builder OpenSAML registered for the element name and builds that element; the
     * cast is unchecked, so the target type must match the name, e.g. Issuer.DEFAULT_ELEMENT_NAME
     * assigned to an Issuer.
     */
    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    /**
     * Builds an Attribute with one xs:string value per argument, in the order given; with no
     * values the attribute has none.
     */
    private static Attribute attribute(String name, String... values) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        for (String value : values) {
            // The value uses the XSString type builder but the AttributeValue element name, so it
            // is written as an AttributeValue element typed xs:string.
            XSString xsValue = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory()
                    .getBuilder(XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xsValue.setValue(value);
            attribute.getAttributeValues().add(xsValue);
        }
        return attribute;
    }

    /**
     * The identity provider's login response for the user, its assertion signed with the key given, as the
     * SAMLResponse form field carries it (base64).
     */
    private String loginResponse(String user, String sessionIndex, PrivateKey key, X509Certificate certificate)
            throws Exception {
        // Conditions accept the assertion from one minute before now until five minutes after, and
        // the bearer confirmation expires at the same moment.
        DateTime now = new DateTime();
        Issuer assertionIssuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        assertionIssuer.setValue("test-idp");
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(user);
        SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        confirmationData.setNotOnOrAfter(now.plusMinutes(5));
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(confirmationData);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        subject.getSubjectConfirmations().add(confirmation);
        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        // The audience is the program's own base URL, the same one the tests post to.
        audience.setAudienceURI(program.url(""));
        AudienceRestriction audienceRestriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        audienceRestriction.getAudiences().add(audience);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusMinutes(1));
        conditions.setNotOnOrAfter(now.plusMinutes(5));
        conditions.getAudienceRestrictions().add(audienceRestriction);
        AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authnStatement.setAuthnInstant(now);
        // The session index is what the logout request later sends back to the identity provider.
        authnStatement.setSessionIndex(sessionIndex);
        AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        // The login test expects only the existing group developers to come through despite the
        // different case, and no-such-group to be dropped.
        attributes.getAttributes().add(attribute("groups", "Developers", "no-such-group"));
        attributes.getAttributes().add(attribute("mail", user + "@example.com"));
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        // Each assertion and each response gets its own ID from SamlUtils.createID.
        assertion.setID(SamlUtils.createID());
        assertion.setIssueInstant(now);
        assertion.setIssuer(assertionIssuer);
        assertion.setSubject(subject);
        assertion.setConditions(conditions);
        assertion.getAuthnStatements().add(authnStatement);
        assertion.getAttributeStatements().add(attributes);
        // Only the assertion carries a signature, not the response around it; the signature object
        // is attached now, but its value is computed only by signObject below.
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(new BasicX509Credential(certificate, key));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        assertion.setSignature(signature);

        StatusCode success = build(StatusCode.DEFAULT_ELEMENT_NAME);
        success.setValue(StatusCode.SUCCESS);
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(success);
        Issuer responseIssuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        responseIssuer.setValue("test-idp");
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(SamlUtils.createID());
        response.setIssueInstant(now);
        response.setIssuer(responseIssuer);
        response.setStatus(status);
        response.getAssertions().add(assertion);
        // Marshalling has to come before Signer.signObject, because the signature is computed over
        // the DOM and the assertion's DOM exists only once the whole response has been marshalled
        // around it.
        XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(response).marshall(response);
        Signer.signObject(signature);
        // The signed DOM is serialized to UTF-8 XML and base64-encoded, the form the HTTP-POST
        // binding carries in the SAMLResponse field.
        return Base64.getEncoder().encodeToString(
                SerializeSupport.nodeToString(response.getDOM()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Posts a url-encoded form under the program's base URL without any cookie, as the identity
     * provider's auto-submitted form would.
     */
    private HttpResponse<String> post(String path, String form) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(program.url(path)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * GET under the base URL; with a null cookie no Cookie header is sent, so the request is
     * anonymous.
     */
    private HttpResponse<String> get(String path, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(program.url(path))).GET();
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Uses only the first Set-Cookie header and keeps its name=value part, e.g. "S=abc; Path=/;
     * HttpOnly" gives "S=abc"; throws NoSuchElementException if the response sets no cookie.
     */
    private static String sessionCookie(HttpResponse<?> response) {
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    /**
     * Both values are URL-encoded because base64 contains +, / and =, which would otherwise be
     * read as a space and as separators; a null RelayState leaves the field out.
     */
    private static String form(String samlResponse, String relayState) {
        return "SAMLResponse=" + URLEncoder.encode(samlResponse, StandardCharsets.UTF_8)
                + (relayState == null ? "" : "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8));
    }

    /**
     * Returns the first name=value pair of the raw query, decoded once; throws AssertionError when
     * the name is absent.
     */
    private static String queryParameter(String url, String name) {
        for (String pair : URI.create(url).getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("No " + name + " in " + url);
    }

    /**
     * Groups must exist in the program before login for group sync to have anything to match.
     */
    private void createGroup(String name) {
        MutableGroupInfo group = InfoFactoryHolder.get().createGroup(name);
        context.beanForType(UserGroupService.class).createGroup(group);
    }

    @Test
    void signedResponseLogsTheUserIn() throws Exception {
        start(false);
        createGroup("developers");
        createGroup("ops");
        // A valid response with no RelayState is answered with a 302 to the base URL without its
        // trailing slash, along with a new session cookie.
        HttpResponse<String> login = post("webapp/saml/loginResponse",
                form(loginResponse("alice", "idx-alice", idpKey, idpCertificate), null));
        assertEquals(302, login.statusCode());
        assertEquals(program.url("").replaceAll("/$", ""), login.headers().firstValue("Location").orElse(null));
        String cookie = sessionCookie(login);
        // whoami answering alice shows that the cookie carries an authenticated session.
        assertEquals("{\"username\":\"alice\"}", get("api/npm/npm/-/whoami", cookie).body());
        UserInfo alice = context.beanForType(UserGroupService.class).findUser("alice");
        // The user was created in the saml realm, taking its email from the mail attribute.
        assertEquals("saml", alice.getRealm());
        assertEquals("alice@example.com", alice.getEmail());

        // with a RelayState token, the user and the groups of the assertion go on to the service that asked
        SingleSignOnService sso = context.beanForType(SingleSignOnService.class);
        // The relay state is an access token made for a client, the base64 of a return URI, and a
        // user; a second login response that carries it redirects to that URI with a code
        // parameter instead of to the base URL.
        String relayState = sso.createAccessTokenForUri("client@svc", Base64.getEncoder().encodeToString(
                "http://127.0.0.1:1/after".getBytes(StandardCharsets.UTF_8)), "alice");
        HttpResponse<String> relayed = post("webapp/saml/loginResponse",
                form(loginResponse("alice", "idx-alice-2", idpKey, idpCertificate), relayState));
        String location = relayed.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith("http://127.0.0.1:1/after?code="), location);
        String code = queryParameter(location, "code");
        // The code may still be percent-encoded after the first decode, so it is decoded a second
        // time only if a '%' remains.
        code = code.contains("%") ? URLDecoder.decode(code, StandardCharsets.UTF_8) : code;
        // The code is a dot-separated token whose second part is base64url-encoded claims.
        String claims = new String(Base64.getUrlDecoder().decode(code.split("\\.")[1]), StandardCharsets.UTF_8);
        // The user and groups sit inside a JSON string within the claims, hence the
        // backslash-escaped quotes.
        assertTrue(claims.contains("\\\"username\\\":\\\"alice\\\""), claims);
        assertTrue(claims.contains("\\\"name\\\":\\\"developers\\\""), claims);
        // ops exists but is not in the assertion, and no-such-group is in the assertion but does
        // not exist; neither may appear.
        assertFalse(claims.contains("ops") || claims.contains("no-such-group"), claims);
        assertTrue(claims.contains("\\\"artifactory_admin\\\":\\\"false\\\""), claims);
    }

    @Test
    void logoutSendsTheSessionIndexToTheIdentityProvider() throws Exception {
        start(false);
        String cookie = sessionCookie(post("webapp/saml/loginResponse",
                form(loginResponse("bob", "idx-bob", idpKey, idpCertificate), null)));
        // With a live session, the gateway logout redirects to the configured logout URL and
        // carries a SAMLRequest.
        HttpResponse<String> logout = get("gateway/saml/logout", cookie);
        assertEquals(302, logout.statusCode());
        String location = logout.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith("http://127.0.0.1/idp/logout?SAMLRequest="), location);
        // Everything after the first '=' is taken as the SAMLRequest value, which holds as long as
        // it is the first query parameter.
        String logoutRequest = SamlUtils.decodeMessage(location.substring(location.indexOf('=') + 1));
        assertTrue(logoutRequest.contains("LogoutRequest"), logoutRequest);
        // The request must echo the session index from bob's assertion and the service provider
        // name "talleto" set in start.
        assertTrue(logoutRequest.contains(">idx-bob</"), logoutRequest);
        assertTrue(logoutRequest.contains(">talleto</"), logoutRequest);
        // logged out here: the session is gone, so a second logout just goes home
        assertEquals(401, get("api/npm/npm/-/whoami", cookie).statusCode());
        assertEquals(program.url("").replaceAll("/$", ""),
                get("gateway/saml/logout", cookie).headers().firstValue("Location").orElse(null));
    }

    @Test
    void responseSignedByAnotherKeyIsRefused() throws Exception {
        start(false);
        // A second key pair, whose certificate the program was never given.
        KeyStore other = keyPair("other");
        HttpResponse<String> login = post("webapp/saml/loginResponse", form(loginResponse("mallory", "idx-m",
                (PrivateKey) other.getKey("other", "secret".toCharArray()), (X509Certificate) other.getCertificate("other")),
                null));
        // The refusal is a 401 with this body, sets no cookie and creates no user record for
        // mallory.
        assertEquals(401, login.statusCode());
        assertEquals("Failed to verify response signature", login.body());
        assertTrue(login.headers().firstValue("Set-Cookie").isEmpty());
        assertNull(context.beanForType(UserGroupService.class).findUser("mallory", false));
    }

    @Test
    void configurationPageSavesTheSettings() throws Exception {
        start(true);
        // The page runs in a mock Wicket application whose components are injected from the
        // running program's context, so saving changes the live configuration.
        MockApplication app = new MockApplication();
        WicketTester tester = new WicketTester(app);
        app.getComponentInstantiationListeners().add(new SpringComponentInjector(app, context, false));
        try {
            tester.startPage(SamlConfigurationPage.class);
            FormTester form = tester.newFormTester("form");
            // Field paths are relative to the outer form "form"; only the login URL and the
            // service provider name change.
            form.setValue("samlConfigurationPanel:form:loginUrl", "http://127.0.0.1/other-idp/login");
            form.setValue("samlConfigurationPanel:form:serviceProviderName", "talleto-sp");
            // Save is triggered as an Ajax click, not as a form submit.
            tester.executeAjaxEvent("save", "onclick");
            tester.assertInfoMessages("Successfully updated SAML SSO settings");
        } finally {
            // Destroying in finally tears the tester down even when an assertion inside fails.
            tester.destroy();
        }
        assertEquals("talleto-sp", context.beanForType(CentralConfigService.class).getDescriptor().getSecurity()
                .getSamlSettings().getServiceProviderName());
        // the login request now goes to the saved identity provider, named by the saved service provider name
        HttpResponse<String> loginRequest = get("webapp/saml/loginRequest", null);
        assertEquals(302, loginRequest.statusCode());
        String location = loginRequest.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith("http://127.0.0.1/other-idp/login?SAMLRequest="), location);
        String authnRequest = SamlUtils.decodeMessage(location.substring(location.indexOf('=') + 1));
        // The AuthnRequest names the saved provider and asks for the response at the loginResponse
        // endpoint.
        assertTrue(authnRequest.contains("ProviderName=\"talleto-sp\""), authnRequest);
        assertTrue(authnRequest.contains(program.url("webapp/saml/loginResponse")), authnRequest);
    }
}
