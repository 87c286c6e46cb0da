// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the client of a Code Center server (v6.5.0 ports): hands out the API ports, each calling the server over HTTP.
package com.blackducksoftware.sdk.codecenter.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

import com.blackducksoftware.sdk.codecenter.application.ApplicationApi;
import com.blackducksoftware.sdk.codecenter.attribute.AttributeApi;
import com.blackducksoftware.sdk.codecenter.cola.ColaApi;
import com.blackducksoftware.sdk.codecenter.externalid.ExternalIdApi;
import com.blackducksoftware.sdk.codecenter.request.RequestApi;
import com.blackducksoftware.sdk.codecenter.user.UserApi;
import com.blackducksoftware.sdk.codecenter.vulnerability.VulnerabilityApi;

/**
 * Each port is a proxy of its API interface: a call is sent as one HTTP POST to the port's URL (the interface name,
 * the method, its parameter types and arguments, Java-serialized), with the user and password as Basic credentials,
 * and the server answers with the result or the fault it raised. A server that cannot be reached or that refuses the
 * credentials fails the call with a {@link WebServiceException}, as a JAX-WS port does.
 */
public class CodeCenterServerProxyV6_5_0 {

    protected final String serverUrl;
    protected final Long defaultTimeout;
    private final String userName;
    private final String password;
    private final Map<Class<?>, Object> ports = new ConcurrentHashMap<>();

    public CodeCenterServerProxyV6_5_0(String serverUrl, String userName, String password, Long defaultTimeout) {
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.password = password;
        this.defaultTimeout = defaultTimeout;
    }

    protected String getSdkVersion() {
        return "/v6_5_0";
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public ColaApi getColaApi() {
        return getColaApi(defaultTimeout);
    }

    public ColaApi getColaApi(Long timeout) {
        return getApi(ColaApi.class, "/colaapi", timeout);
    }

    public VulnerabilityApi getVulnerabilityApi(Long timeout) {
        return getApi(VulnerabilityApi.class, "/vulnerabilityapi", timeout);
    }

    public ExternalIdApi getExternalIdApi(Long timeout) {
        return getApi(ExternalIdApi.class, "/externalidapi", timeout);
    }

    public ApplicationApi getApplicationApi(Long timeout) {
        return getApi(ApplicationApi.class, "/applicationapi", timeout);
    }

    public UserApi getUserApi() {
        return getUserApi(defaultTimeout);
    }

    public UserApi getUserApi(Long timeout) {
        return getApi(UserApi.class, "/userapi", timeout);
    }

    public RequestApi getRequestApi(Long timeout) {
        return getApi(RequestApi.class, "/requestapi", timeout);
    }

    public AttributeApi getAttributeApi(Long timeout) {
        return getApi(AttributeApi.class, "/attributeapi", timeout);
    }

    /**
     * The port of an API, made and instrumented on first use (under /codecenter-sdk/&lt;version&gt;/&lt;api&gt;);
     * later calls only change its timeout.
     */
    private <T> T getApi(Class<T> type, String path, Long timeout) {
        Object port = ports.get(type);
        if (port == null) {
            port = getPortFromUrl(type, serverUrl + "/codecenter-sdk" + getSdkVersion() + path);
            instrumentService(port, getUserName(), getPassword(), timeout);
            ports.put(type, port);
        } else if (timeout != null && !timeout.equals(getTimeout(port))) {
            setTimeout(port, timeout);
        }
        return type.cast(port);
    }

    protected <T> T getPortFromUrl(Class<T> type, String url) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Port(type, url)));
    }

    /**
     * Sets the credentials and the timeout (milliseconds, for connecting and for the answer) of a port.
     */
    protected void instrumentService(Object service, String userName, String password, Long timeout) {
        Port port = port(service);
        port.userName = userName;
        port.password = password;
        port.timeout = timeout;
    }

    protected Long getTimeout(Object service) {
        return port(service).timeout;
    }

    protected void setTimeout(Object service, Long timeout) {
        port(service).timeout = timeout;
    }

    private static Port port(Object service) {
        return (Port) Proxy.getInvocationHandler(service);
    }

    private static class Port implements InvocationHandler {
        private final Class<?> type;
        private final String url;
        private volatile String userName;
        private volatile String password;
        private volatile Long timeout;

        Port(Class<?> type, String url) {
            this.type = type;
            this.url = url;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return type.getName() + " port at " + url;
                }
            }
            String[] parameterTypes = Arrays.stream(method.getParameterTypes()).map(Class::getName)
                    .toArray(String[]::new);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(body)) {
                // The call goes out as Java-serialized objects rather than the SOAP messages that
                // the SDK's JAX-WS ports exchange, so only a server that reads this format can
                // answer it.
                out.writeObject(new Object[]{type.getName(), method.getName(), parameterTypes, args});
            }
            Object[] answer;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (timeout != null) {
                    connection.setConnectTimeout(timeout.intValue());
                    connection.setReadTimeout(timeout.intValue());
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
                try (OutputStream out = connection.getOutputStream()) {
                    body.writeTo(out);
                }
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new WebServiceException("HTTP response '" + status + ": " +
                            connection.getResponseMessage() + "' when communicating with " + url);
                }
                try (InputStream in = connection.getInputStream(); ObjectInputStream objects = new ObjectInputStream(in)) {
                    // The answer must be a two-element array whose first element is "fault" when
                    // the second holds the Throwable to rethrow; any other first element makes the
                    // second the method's result.
                    answer = (Object[]) objects.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new WebServiceException("Could not send Message to " + url + ": " + e, e);
            }
            if ("fault".equals(answer[0])) {
                throw (Throwable) answer[1];
            }
            return answer[1];
        }
    }
}
