/*
 * Binds an SseChannel to the SseData it serves: output turns any object into JSON and sends it as
 * an event with a rising id, and end completes the channel.
 */
package com.velsavan.domain;

import com.velsavan.ZenData;
import com.velsavan.kit.JsonKit;

import java.io.IOException;

import app.core.SseChannel;

public class SseRequest {
    
    private final SseData data;
    private SseChannel emitter;
    private int counter;

    public SseRequest (SseChannel emitter, SseData data) {
        this.data = data;
        this.emitter = emitter;
        // Event ids start at 10001 and grow by one for each output call, so the first event
        // carries id 10001.
        this.counter = 10001;
    }

    public ZenData getData() {
        return this.data.getData();
    }
    
    public void output (Object content) {
        try {
            this.emitter.send(SseChannel.event().appendId(String.valueOf(counter++)).appendData(JsonKit.stringify(content)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void end() {
        this.emitter.complete();
    }
}
