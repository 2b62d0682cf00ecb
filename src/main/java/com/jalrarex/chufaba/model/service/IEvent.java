/*
 * Read-only view of an event: what to show and where it links.
 */
package com.jalrarex.chufaba.model.service;

public interface IEvent {
    String getName();

    String getImage();

    String getUrl();
}
