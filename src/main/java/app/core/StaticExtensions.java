/*
 * Shared, mutable list of static resource extensions, initially js and css.
 */
package app.core;

import java.util.ArrayList;

/*
 * 静态资源扩展类型
 */
public interface StaticExtensions {
    ArrayList<String> extensions = new ArrayList<>() {
        {
            add("js");
            add("css");
        }
    };
}
