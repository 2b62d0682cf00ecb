/*
 * Adapts ResultCallback so that both outcomes also receive a caller-chosen tag, letting one
 * subclass tell several requests apart. Subclasses implement onTaggedSuccess and onTaggedFailure,
 * which the two overrides call with the current tag.
 */
package com.jalrarex.chufaba.connection.callback;

public abstract class TaggedResultCallback<Response, Tag> implements ResultCallback<Response> {

    private Tag tag;

    public TaggedResultCallback(Tag tag) {
        this.tag = tag;
    }

    /**
     * The tag is read when a result arrives, not when the request starts, so changing it before
     * then changes what the handler receives.
     */
    public void setTag(Tag tag) {
        this.tag = tag;
    }

    @Override
    public void onSuccess(int statusCode, Response response) {
        onTaggedSuccess(tag, statusCode, response);
    }

    @Override
    public void onFailure(int statusCode, Throwable throwable) {
        onTaggedFailure(tag, statusCode, throwable);
    }

    public abstract void onTaggedSuccess(Tag tag, int statusCode, Response response);

    public abstract void onTaggedFailure(Tag tag, int statusCode, Throwable throwable);
}
