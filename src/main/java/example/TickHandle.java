package example;

import com.velsavan.domain.SseRequest;
import com.velsavan.interfaces.IServerSentEventHandle;

/**
 * Sends the posted "name" back, then a second frame, and ends the stream.
 */
public class TickHandle implements IServerSentEventHandle {

    @Override
    public void excute(SseRequest request) {
        // Frames go out in call order: name first, then "done".
        request.output(request.getData().get("name"));
        request.output("done");
        request.end();
    }
}
