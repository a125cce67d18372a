/*
 * Callback that answers a server-sent event request through the SseRequest it receives.
 */
package com.velsavan.interfaces;

import com.velsavan.domain.SseRequest;

public interface IServerSentEventHandle {
    void excute(SseRequest request);
}
