package example;

import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.annotation.AccessRole;
import com.velsavan.annotation.MethodType;
import com.velsavan.annotation.ZenHook;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;

import java.io.IOException;

/**
 * /api/hello/hi (GET, with the "trace" hook), /api/hello/echo (POST: the App and Zid headers, and the
 * parameters), /api/hello/go (GET, redirects) and /api/hello/upload (POST: the size of the first
 * file part, as raw text)
 */
@AccessRole(ZenRole.ANONYMITY)
public class Hello extends ZenController {

    @MethodType(ZenMethod.GET)
    @ZenHook("trace")
    public ZenResult hi(ZenData data) {
        // "hook" is set by TraceHook.before, so the message ends with "before", and "+after" is
        // appended later.
        return ZenResult.success("hi " + data.get("name") + " " + data.get("hook"));
    }

    public ZenResult echo(ZenData data) {
        return ZenResult.success(data.getTenant() + " " + data.getSessionId()).setData(data.getOrigin());
    }

    @MethodType(ZenMethod.GET)
    public ZenResult go(ZenData data) {
        return ZenResult.redirect("/hello.js");
    }

    public ZenResult upload(ZenData data) throws IOException {
        // Reads the whole first file into memory to count its bytes.
        return ZenResult.original(data.get("title") + " " + data.getFile().readAllBytes().length);
    }
}
