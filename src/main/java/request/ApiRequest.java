/*
 * Base for API requests. The Builder turns a result type and an isDataEndpoint flag into the e_2
 * object handed to the superclass, and covariant overrides narrow superclass returns so callers
 * keep ApiRequest and Builder types while chaining.
 */
package request;

import java.util.Arrays;
import java.util.Collections;

import w2.s_2;
import w2.x_2;

import z2.c_2;
import z2.e_2;

public abstract class ApiRequest extends u2.a_2 {

    protected ApiRequest(ApiRequest.Builder builder) {
        super(builder);
    }

    @Override
    public e_2 d() {
        return (e_2) super.d();
    }

    public final c_2 getResultType() {
        return d().b();
    }

    public abstract static class Builder extends u2.a_2.a_3 {

        protected Builder(x_2 connection, c_2 resultType, String httpMethod, String emsEndpoint, s_2 apiMessenger, boolean isDataEndpoint) {
            // For data endpoints, e_2.a_2 receives the names "data" and "error" through b();
            // otherwise it receives an empty set.
            super(connection, httpMethod, emsEndpoint,
                    new e_2.a_2(resultType).b(
                            isDataEndpoint ? Arrays.asList("data", "error") : Collections.emptySet()
                    ).a(),
                    apiMessenger);
        }

        public Builder setEndpoint(String featureUrl) {
            return (Builder) super.a(featureUrl);
        }

        @Override
        public Builder c(String endpoint) {
            return (Builder) super.c(endpoint);
        }

        @Override
        public Builder d(String jwtToken) {
            return (Builder) super.d(jwtToken);
        }
    }
}
