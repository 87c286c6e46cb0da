/*
 * Static helpers for the SAML single sign-on flow, built on OpenSAML. Outgoing AuthnRequest and
 * LogoutRequest objects are built with create, marshalled to a DOM by transformRequestToDocument
 * and serialized to XML text. encodeSAMLMessage then deflates, Base64-encodes and URL-encodes that
 * text, and decodeMessage runs those steps in reverse for incoming messages. Response XML is
 * parsed and unmarshalled by buildResponseFromXML, and the other helpers pick the response
 * parameter from a request, read attribute values, build X.509 certificates from PEM text and
 * check logout status. The class keeps no state besides constants and the logger.
 */
package org.talleto.addon.sso.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.shibboleth.utilities.java.support.xml.BasicParserPool;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.util.StringInputStream;
import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSAnyImpl;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlUtils {
    private static final Logger log = LoggerFactory.getLogger(SamlUtils.class);

    private static final String NAME_ID_FORMAT = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    private static final String BINDINGS_TYPE = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    /**
     * Fixed NameID value placed in every logout request; it does not identify the user whose
     * session ends.
     */
    private static final String NAME_ID_VALUE_USER = "logout user";
    private static final String SAML_RESPONSE_PARAM_KEY = "SAMLResponse";
    /**
     * PEM markers that createCertificate strips from its input and then adds back in a fixed
     * layout.
     */
    private static final String START_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

    /**
     * XPath expression that matches every element whose local name is Assertion, at any depth and
     * in any namespace.
     */
    static final String XSW_ATTACK = "//*[local-name()='Assertion']";

    /**
     * Reads an attribute value's text by its runtime type: an XSString gives its value, an
     * XSAnyImpl gives its text content, and any other type falls back to the text of its cached
     * DOM element. Null input, or an object with no DOM, gives null.
     */
    static String extractAttributeValue(XMLObject attributeValueElementToExtract) {
        if (attributeValueElementToExtract == null) {
            return null;
        }

        String result = null;
        if ( attributeValueElementToExtract instanceof XSString ) {
            result = getStringAttributeValue((XSString) attributeValueElementToExtract);
        }
        else if ( attributeValueElementToExtract instanceof XSAnyImpl) {
            result = getAnyAttributeValue((XSAnyImpl)attributeValueElementToExtract);
        }
        else {
            // Only objects that still carry their DOM can be read this way; otherwise the result
            // stays null and a debug line is logged.
            Element attributeValueDom = attributeValueElementToExtract.getDOM();
            if (attributeValueDom != null) {
                result = attributeValueDom.getTextContent();
            } else {
                log.debug("Unable to extract attribute.");
            }
        }

        return result;
    }

    private static String getStringAttributeValue(XSString attributeValue) {
        return attributeValue.getValue();
    }

    private static String getAnyAttributeValue(XSAnyImpl attributeValue) {
        return attributeValue.getTextContent();
    }

    /**
     * Compresses the UTF-8 bytes of the XML in one deflate call and returns only the bytes
     * produced.
     */
    public static byte[] deflateString(String xmlString) throws SamlException {
        byte[] xmlBytes = xmlString.getBytes(StandardCharsets.UTF_8);
        // Level 5 with nowrap set to true gives raw DEFLATE data, with no zlib header or checksum.
        Deflater deflater = new Deflater(5, true);
        // Output is capped at 5000 bytes. If the compressed form does not fit, finished() stays
        // false and the method throws instead of returning truncated data.
        byte[] deflateBuffer = new byte[5000];
        deflater.setInput(xmlBytes);
        deflater.finish();
        int resultLength = deflater.deflate(deflateBuffer, 0, deflateBuffer.length);
        if (!deflater.finished()) {
            throw new SamlException("didn't allocate enough space to hold decompressed data");
        }
        deflater.end();
        // Only the first resultLength bytes of the buffer hold output, so they are copied into an
        // array of exactly that size.
        byte[] inflatedBytes = new byte[resultLength];
        System.arraycopy(deflateBuffer, 0, inflatedBytes, 0, resultLength);
        return inflatedBytes;
    }

    /**
     * Decompresses by first trying raw DEFLATE (nowrap) and, if that throws, zlib-wrapped data, so
     * both forms are accepted.
     */
    public static String inflate(byte[] message) throws SamlException {
        String decompressed;
        try {
            decompressed = inflate(message, true);
        } catch (IOException e) {
            try {
                decompressed = inflate(message, false);
            } catch (IOException e1) {
                // When both attempts fail, the attached cause is the exception from the raw
                // attempt; the second exception is dropped.
                throw new SamlException(
                        String.format("Fail to inflate message '{}'", new Object[]{message}),
                        e
                );
            }
        }
        return decompressed;
    }

    /**
     * The inflater is ended here, as the stream does not end one it was given.
     */
    private static String inflate(byte[] message, boolean nowrap) throws IOException {
        Inflater inflater = new Inflater(nowrap);
        try (InflaterInputStream inflaterIn = new InflaterInputStream(new ByteArrayInputStream(message), inflater)) {
            return IOUtils.toString(inflaterIn, "UTF-8");
        } finally {
            inflater.end();
        }
    }

    /**
     * Encodes XML in three steps: raw DEFLATE, then Base64, then URL encoding. Any failure,
     * including output over the deflate buffer size, is wrapped in one SamlException.
     */
    public static String encodeSAMLMessage(String xmlString) throws SamlException {
        try {
            byte[] inflatedBytes = deflateString(xmlString);
            String base64EncodedMessage = encodeBase64(inflatedBytes);
            return encodeUrl(base64EncodedMessage);
        } catch (Exception e) {
            throw new SamlException("Fail to encode SAML message", e);
        }
    }

    /**
     * Reverses encodeSAMLMessage: URL-decode, Base64-decode, then inflate, trying raw DEFLATE
     * first and zlib-wrapped data second.
     */
    public static String decodeMessage(final String message) throws SamlException {
        String urlDecodedMessage = decodeUrl(message);
        byte[] decodedBytes = decodeBase64(urlDecodedMessage);
        return inflate(decodedBytes);
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }

    public static byte[] decodeBase64(String base64Encoded) {
        return Base64.decodeBase64(base64Encoded);
    }

    /**
     * URL encoding turns the Base64 characters '+', '/' and '=' into %2B, %2F and %3D, so the
     * value can be placed in a query string.
     */
    public static String encodeUrl(String base64EncodedMessage) throws SamlException {
        try {
            return URLEncoder.encode(base64EncodedMessage, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SamlException(
                    String.format("Fail to encode SAML message :'{}'", base64EncodedMessage),
                    e
            );
        }
    }

    public static String decodeUrl(final String message) throws SamlException {
        try {
            return URLDecoder.decode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SamlException(
                    String.format("Fail to decode SAML message :'{}'", message),
                    e
            );
        }
    }

    /**
     * Accepts either bare Base64 certificate text or a full PEM block, because any markers are
     * removed and then added back.
     */
    public static X509Certificate createCertificate(final String certificateString) throws SamlException {
        try {

            String certificateStringTrimmed = certificateString;

            certificateStringTrimmed = certificateStringTrimmed.replace(START_CERTIFICATE, "");
            certificateStringTrimmed = certificateStringTrimmed.replace(END_CERTIFICATE, "");
            certificateStringTrimmed = certificateStringTrimmed.trim();

            // For example, "MIIC..." (with or without markers and surrounding whitespace) becomes
            // "-----BEGIN CERTIFICATE-----\nMIIC...\n-----END CERTIFICATE-----" before it is
            // parsed.
            certificateStringTrimmed = START_CERTIFICATE + "\n" + certificateStringTrimmed + "\n" + END_CERTIFICATE;

            CertificateFactory certificateFactory =
                    CertificateFactory.getInstance("X.509");

            StringInputStream stringInputStream = new StringInputStream(certificateStringTrimmed);
            return (X509Certificate) certificateFactory.generateCertificate(stringInputStream);
        } catch (Exception e) {
            throw new SamlException(
                    String.format("Fail to create X509Certificate from '{}'", certificateString),
                    e
            );
        }
    }

    /**
     * Returns a random UUID whose first character is not a digit, so that it can be used as an XML ID value.
     */
    public static String createID() {
        String uuid;
        // A UUID string starts with a hex digit, so each draw starts with a letter a–f in 6 of 16
        // cases; the loop repeats until that happens.
        do {
            uuid = UUID.randomUUID().toString();
        } while (Character.isDigit(uuid.charAt(0)));

        return uuid;
    }

    /**
     * Builds a LogoutRequest with a new ID, the current time, the provider as Issuer, one
     * SessionIndex and the fixed NameID. It then marshals the request and returns it as XML text
     * without an XML declaration.
     */
    public static String generateLogoutRequest(String sessionIndex, String providerName) throws SamlException {
        try {
            LogoutRequest logoutRequest = create(LogoutRequest.DEFAULT_ELEMENT_NAME);
            logoutRequest.setID(createID());
            logoutRequest.setIssueInstant(new DateTime());

            Issuer issuer = create(Issuer.DEFAULT_ELEMENT_NAME);
            issuer.setValue(providerName);
            logoutRequest.setIssuer(issuer);

            SessionIndex sessionIndexElement = create(SessionIndex.DEFAULT_ELEMENT_NAME);
            sessionIndexElement.setSessionIndex(sessionIndex);
            logoutRequest.getSessionIndexes().add(sessionIndexElement);

            NameID nameId = create(NameID.DEFAULT_ELEMENT_NAME);
            nameId.setValue(NAME_ID_VALUE_USER);
            logoutRequest.setNameID(nameId);

            Document document = transformRequestToDocument(logoutRequest);

            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            StringWriter buffer = new StringWriter();
            // Without the declaration, the string starts directly with the root element, ready to
            // be encoded.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(buffer));
            return buffer.toString();
        } catch (Exception e) {
            throw new SamlException("Fail to generate logout request XML.", e);
        }
    }

    /**
     * Builds an AuthnRequest with a new ID, the current time and the provider as both Issuer and
     * ProviderName. It then marshals the request and returns it as XML text without an XML
     * declaration.
     */
    public static String generateLoginRequest(String assertionConsumerServiceUrl, String providerName) throws SamlException {
        try {
            DateTime now = new DateTime();
            Issuer issuer = create(Issuer.DEFAULT_ELEMENT_NAME);
            issuer.setValue(providerName);

            AuthnRequest request = create(AuthnRequest.DEFAULT_ELEMENT_NAME);
            request.setID(createID());
            request.setIssueInstant(now);
            request.setIssuer(issuer);
            request.setAssertionConsumerServiceURL(assertionConsumerServiceUrl);
            request.setProviderName(providerName);
            // Interactive login is allowed, and the response is asked for over the HTTP-POST
            // binding at the given consumer URL.
            request.setIsPassive(false);
            request.setProtocolBinding(BINDINGS_TYPE);

            NameIDPolicy nameIDPolicy = create(NameIDPolicy.DEFAULT_ELEMENT_NAME);
            nameIDPolicy.setFormat(NAME_ID_FORMAT);
            // The NameID policy uses the unspecified format and lets the identity provider create
            // a new identifier for the user.
            nameIDPolicy.setAllowCreate(true);
            request.setNameIDPolicy(nameIDPolicy);

            Document document = transformRequestToDocument(request);

            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            StringWriter buffer = new StringWriter();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(buffer));
            return buffer.toString();
        } catch (Exception e) {
            throw new SamlException("Fail to generate login request XML.", e);
        }
    }

    /**
     * Marshals an OpenSAML object into a new DOM document. The builder factory is namespace-aware
     * so that the SAML namespaces and prefixes are kept.
     */
    public static Document transformRequestToDocument(XMLObject object) throws SamlException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Marshaller out = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(object);

            // This SamlException is caught by the block below and wrapped again, so callers see
            // the transform message with this one as its cause.
            if (out == null) {
                throw new SamlException("Fail get Marshaller");
            }

            out.marshall(object, document);
            return document;
        } catch (Exception e) {
            throw new SamlException("Fail to transform XML object to XML string.", e);
        }
    }

    /**
     * Builds an empty OpenSAML object for the element name through the registered builder. The
     * unchecked cast means T comes from the caller's assignment, so a mismatched target type fails
     * with ClassCastException at the call site.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T create(QName qname) {
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(qname).buildObject(qname);
    }

    /**
     * Decodes the bytes as UTF-8.
     */
    public static String byteToString(byte[] bytes) throws SamlException {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SamlException("Fail to convert byte array to UTF-8 encoded string", e);
        }
    }

    /**
     * Parses the XML with the given parser pool, finds an unmarshaller for the root element and
     * returns the result as a StatusResponseType.
     */
    public static StatusResponseType buildResponseFromXML(BasicParserPool basicParserPool, String responseXml) throws SamlException {
        try {
            Document inCommonMDDoc = basicParserPool.parse(new StringReader(responseXml));
            Element responseRoot = inCommonMDDoc.getDocumentElement();

            UnmarshallerFactory unmarshallerFactory = XMLObjectProviderRegistrySupport.getUnmarshallerFactory();
            Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(responseRoot);

            if (unmarshaller == null) {
                throw new SamlException("Failed to get unmarshaller");
            }

            // A root element that unmarshals to something other than a status response fails this
            // cast; like the missing-unmarshaller case, the error is wrapped in the outer
            // SamlException.
            return (StatusResponseType) unmarshaller.unmarshall(responseRoot);
        } catch (Exception e) {
            throw new SamlException("Fail to build SAML response from XML", e);
        }
    }

    /**
     * Returns the SAMLResponse value. The request parameter takes precedence, and the first entry
     * in the map is used only when the request has no such parameter.
     */
    public static String resolveSamlResponseParam(final HttpServletRequest request, final Map<String,
            List<String>> samlResponse) throws SamlException {
        String samlResponseParam = request.getParameter(SAML_RESPONSE_PARAM_KEY);
        List<String> paramsResponse = samlResponse.get(SAML_RESPONSE_PARAM_KEY);
        // The fallback depends on null, not on blankness. For example, a request parameter "" with
        // "abc" in the map keeps "", which then fails the blank check below.
        if (samlResponseParam == null && paramsResponse != null && paramsResponse.size() > 0) {
            samlResponseParam = paramsResponse.get(0);
        }
        if (StringUtils.isBlank(samlResponseParam)) {
            throw new SamlException("Failed to handle login response, the " + SAML_RESPONSE_PARAM_KEY + " parameter is null.");
        }
        return samlResponseParam;
    }

    /**
     * Accepts any top-level status code value that ends in "Success", for example
     * "urn:oasis:names:tc:SAML:2.0:status:Success". Every other code raises SamlException.
     */
    public static void verifySamlLogoutResponse(LogoutResponse samlResponse) throws SamlException {
        if (!samlResponse.getStatus().getStatusCode().getValue().endsWith("Success")) {
            throw new SamlException("Fail to verify the SAML logout response.");
        }
    }
}
