/*
 * Stand-in, not part of the library: the host's info daemon can't be had here. It answers every
 * request that OB_Openinfo sends from the registry and the machine's own name and address.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Openinfo extends Listener {
    private final Registry registry;

    Openinfo(Registry registry, int port) throws IOException {
        super("openinfo", registry.address, port);
        this.registry = registry;
    }

    @Override
    void handle(Wire wire, Map<String, byte[]> request) throws Exception {
        if (request.containsKey("findPort")) {
            findPort(wire, value(request, "findPort"));
            return;
        }
        String action = String.valueOf(value(request, "action"));
        List<String> items = new ArrayList<>();
        switch (action) {
            case "hostInfo":
                InetAddress local = InetAddress.getLocalHost();
                NetworkInterface card = NetworkInterface.getByInetAddress(local);
                byte[] mac = (card == null) ? null : card.getHardwareAddress();
                StringBuilder ethernet = new StringBuilder();
                for (int i = 0; mac != null && i < mac.length; i++) ethernet.append(i > 0 ? ":" : "").append(String.format("%02x", mac[i]));
                wire.reply("result", local.getHostName() + "|" + ethernet + "|" + local.getHostAddress());
                break;
            case "changeTimestamp":
                wire.reply("result", String.valueOf(registry.changeStamp()));
                break;
            case "databaseStates":
                for (Database database : registry.databases()) items.add(database.name + ":" + (database.started() ? "started" : "stopped"));
                wire.reply("result", String.join("|", items));
                break;
            case "hostList":
                wire.reply("result", Registry.hostName() + "@" + registry.address);
                break;
            case "register_RADapp":
                String name = value(request, "name");
                boolean known = name != null && !name.isEmpty() && registry.database(value(request, "database")) != null;
                if (known) {
                    synchronized (registry) {
                        registry.radApps.put(name, value(request, "database"));
                        registry.changed();
                    }
                }
                wire.reply("result", known ? "succeed" : "failed");
                break;
            case "get_userpreferences":
                for (Database database : registry.databases()) items.add(database.name + ":" + registry.address + ":" + Registry.hostName());
                wire.reply("databases", String.join("|", items));
                break;
            default:
                wire.reply("error", "Unknown action: " + action);
        }
    }

    /** The port of a started database, or of the report server as RADreportserver. */
    private void findPort(Wire wire, String name) throws IOException {
        Database database = registry.database(name);
        Listener server = "RADreportserver".equals(name) ? registry.reportServer : (database == null ? null : database.server);
        wire.reply("portNumber", server == null ? null : String.valueOf(server.port()), "portHostAddress", registry.address);
    }
}
