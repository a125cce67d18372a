package example;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.annotation.ZenHook;
import com.velsavan.interfaces.IHook;

/**
 * Marks the data before and the message after, so each run shows in the answer.
 */
@ZenHook("trace")
public class TraceHook implements IHook {

    @Override
    public ZenResult before(ZenData data) {
        // Appends, so a second run on the same data gives "beforebefore".
        data.put("hook", data.get("hook", "") + "before");
        return null;
    }

    @Override
    public void after(ZenData data, ZenResult result) {
        // A null message would become "null+after".
        result.setMessage(result.getMessage() + "+after");
    }
}
