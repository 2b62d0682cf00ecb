package com.jalrarex.chufaba.connection;

/**
 * The callback types and host settings of the API classes, under the names that group them. Each
 * nested type is the one in {@code connection.callback}; an anonymous ApiCallbacks is itself a
 * result callback of any response type.
 */
public abstract class ApiCallbacks<Response> implements com.jalrarex.chufaba.connection.callback.ResultCallback<Response> {

    public interface ResultCallback<Response> extends com.jalrarex.chufaba.connection.callback.ResultCallback<Response> {
    }

    public abstract static class TaggedResultCallback<Response, Tag>
            extends com.jalrarex.chufaba.connection.callback.TaggedResultCallback<Response, Tag> {
        public TaggedResultCallback(Tag tag) {
            super(tag);
        }
    }

    public static class ApiUrls extends com.jalrarex.chufaba.connection.callback.ApiUrls {
    }
}
