/*
 * Stand-in, not part of the library: the report server is a renderer and can't be had here. This
 * plain stand-in answers runReport with a short text made from the request's values.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class ReportServer extends Listener {
    ReportServer(Registry registry, int port) throws IOException {
        super("report server", registry.address, port);
    }

    @Override
    void handle(Wire wire, Map<String, byte[]> request) throws Exception {
        if (!"runReport".equals(value(request, "action"))) {
            wire.reply("error", "Unknown action: " + value(request, "action"));
            return;
        }
        String report = "Report " + value(request, "reportName") + " of " + value(request, "entity")
            + " where " + value(request, "keyAttribute") + " = " + value(request, "keyValue");
        wire.replyData("runReport", report.getBytes(StandardCharsets.ISO_8859_1));
    }
}
