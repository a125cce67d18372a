/*
 * Handles a websocket message of a given type and returns its result.
 */
package com.velsavan.interfaces;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;

public interface IWebsocketHandle {
    ZenResult excute(String type, ZenData data);
}
