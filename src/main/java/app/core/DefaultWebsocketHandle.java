/*
 * Fallback websocket handler that ignores the type and data and always answers success with a
 * fixed message.
 */
package app.core;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.interfaces.IWebsocketHandle;

/*
 * 内置WEBSOCKET处理器
 */
public final class DefaultWebsocketHandle implements IWebsocketHandle {
    @Override
    public final ZenResult excute(String type, ZenData data) {
        return ZenResult.success().setMessage("系统默认websocket实现");
    }
}
