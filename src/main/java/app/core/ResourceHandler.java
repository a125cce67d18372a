/*
 * Serves a file from the "static" folder of the configured class loader, writing either its bytes
 * with a content type guessed from the path or a not-found body into the response.
 */
package app.core;

import com.velsavan.enums.ZenException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import lombok.Setter;

/**
 * 静态资源：从应用类加载器的 static 目录读取 StaticExtensions 所列类型的文件
 */
public final class ResourceHandler {
    @Setter
    private static ClassLoader classLoader = ResourceHandler.class.getClassLoader();

    public static void handle(String path, String ext, RequestContext request) throws IOException {
        HttpResponse server = request.getHttpResponse();
        // An extension outside StaticExtensions.extensions is handled as a missing file, and the
        // class loader is never asked for it.
        InputStream in = StaticExtensions.extensions.contains(ext) ? classLoader.getResourceAsStream("static" + path) : null;
        if (in == null) {
            server.writeBytes(ZenException.RESOURCE_NOT_FOUND.asBytes());
            return;
        }
        try (in) {
            byte[] bytes = in.readAllBytes();
            server.setContentType(URLConnection.guessContentTypeFromName(path));
            server.writeBytes(bytes);
        }
    }
}
