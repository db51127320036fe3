/*
 * Application-side builder that starts from an existing request's values.
 */
package app.http.job;

import com.transsion.http2.Request;
import com.transsion.http2.request.RequestBuilderBase;

public class RequestBuilder extends RequestBuilderBase {

    public RequestBuilder(Request prototype) {
        super(prototype);
    }
}
