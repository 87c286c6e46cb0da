// Stand-in for the server core: something that runs HTTP requests (a remote repository's client).
package org.talleto.repo.http;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;

public interface CloseableHttpExecute {

    CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException;
}
