/*
 * Helpers for JAX-RS responses built from remote HTTP calls. They can buffer a remote reply into a
 * Response or defer it as a StreamingOutput that releases the HTTP response after writing. They
 * can also turn a StreamingOutput back into a string or byte stream, check generic type arguments,
 * and test whether a Response is an OK reply with an entity.
 */
package org.talleto.addon.gems.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.talleto.repo.HttpRepo;
import org.talleto.util.HttpUtils;

public abstract class RestHelper {

    public static Response executeAndStream(HttpRepo repo, HttpGet get) {
        try {
            // The whole body is read into a byte array before the try-with-resources closes the
            // HTTP response, so the returned Response does not depend on the connection. The
            // remote status code is copied as it is.
            try (CloseableHttpResponse response = repo.executeMethod(get)) {
                return Response.status(response.getStatusLine().getStatusCode())
                        .entity(EntityUtils.toByteArray(response.getEntity()))
                        .build();
            }
        } catch (IOException e) {
            // Any IOException, from the request or while reading the body, becomes a 500 reply
            // whose entity is the exception message.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    public static boolean isGenericTo(Type genericType, Class<?> actualType) {
        if (genericType instanceof ParameterizedType) {
            Type[] actualTypeArguments = ((ParameterizedType) genericType).getActualTypeArguments();
            // True only for a parameterized type with exactly one type argument identical to
            // actualType. For example, List<String> with String.class gives true, while
            // Map<String, String> and a raw Class give false.
            return (actualTypeArguments != null && actualTypeArguments.length == 1
                    && actualTypeArguments[0] == actualType);
        }
        return false;
    }

    public static StreamingOutput responseToStreamingOutput(final CloseableHttpResponse response) throws IOException {
        // Nothing is read when this method runs, because the body is copied only when write is
        // called.
        return new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    InputStream input = HttpUtils.getResponseBody(response);
                    IOUtils.copy(input, output);
                    output.flush();
                } finally {
                    // The finally block consumes the entity and closes the response even if the
                    // copy fails, so the HTTP response is released after the first write. A second
                    // write would read from a response that is already closed.
                    EntityUtils.consume(response.getEntity());
                    IOUtils.closeQuietly(response);
                }
            }
        };
    }

    public static String streamingOutputToString(StreamingOutput entity) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        entity.write(output);
        // The bytes are decoded with the platform's default charset.
        return output.toString();
    }

    public static ByteArrayInputStream streamingOutputToByteArrayInputStream(StreamingOutput streamingOutput) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        streamingOutput.write(output);
        return new ByteArrayInputStream(output.toByteArray());
    }

    public static boolean responseOKNotEmpty(Response response) {
        // This check and responseIsEmpty are exact negations of each other, so a null response, a
        // null entity or any status other than 200 counts as empty.
        return response != null && response.getEntity() != null &&
                response.getStatus() == Response.Status.OK.getStatusCode();
    }

    public static boolean responseIsEmpty(Response response) {
        return response == null || response.getEntity() == null ||
                response.getStatus() != Response.Status.OK.getStatusCode();
    }
}
