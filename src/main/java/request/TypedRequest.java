/*
 * Wraps an ApiRequest as a typed request. The constructor turns optional data into a y2.a_2
 * payload tied to the request's result type, and w builds its s2.b_2 from that same result type.
 */
package request;

import w2.t_2;

public abstract class TypedRequest<T> extends u2.b_2<T> {

    private final Object body;

    protected TypedRequest(ApiRequest request, String contentType, String name, Object data, Class<T> responseType) {
        super(
                request,
                contentType,
                name,
                data != null ? new y2.a_2(request.getResultType(), data).i(!request.d().c().isEmpty() ? "data" : null) : null,
                responseType);
        this.body = data;

    }

    @Override
    public ApiRequest s() {
        return (ApiRequest) super.s();
    }

    @Override
    protected s2.b_2 w(t_2 response) {
        return s2.b_2.c(s().getResultType(), response);
    }

    @Override
    public TypedRequest<T> d(String key, Object value) {
        return (TypedRequest<T>) super.d(key, value);
    }

}
