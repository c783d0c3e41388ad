/*
 * Stand-in, not part of the library: the host's exec daemon can't be had here. It applies every
 * action that OB_Openexec sends to the registry; the administrator password guards the changes.
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Openexec extends Listener {
    private final Registry registry;

    Openexec(Registry registry, String address, int port) throws IOException {
        super("openexec", address, port);
        this.registry = registry;
    }

    @Override
    void handle(Wire wire, Map<String, byte[]> request) throws Exception {
        String action = String.valueOf(value(request, "action"));
        Database database = registry.database(value(request, request.containsKey("database") ? "database" : "databaseName"));
        List<String> names = new ArrayList<>();
        switch (action) {
            case "locateNameServer":
                wire.reply("nameServerIPAddress", registry.address);
                break;
            case "databaseList":
                String group = value(request, "groupcode");
                String address = value(request, "ipaddress");
                for (Database each : registry.databases()) {
                    if ((group == null || group.equals(each.hostCode)) && (address == null || address.equals(registry.address))) {
                        names.add(each.name);
                    }
                }
                wire.reply("result", String.join("|", names));
                break;
            case "checkPassword":
                wire.reply("result", registry.adminPassword.equals(value(request, "password")) ? "succeed" : "failed");
                break;
            case "autostartArray":
                for (Database each : registry.databases()) {
                    if (each.autostart) names.add(each.name);
                }
                wire.reply("autostartArray", String.join("|", names));
                break;
            case "getEncoding":
                wire.reply("result", database == null ? null : database.encoding);
                break;
            case "getEncryption":
                wire.reply("result", database == null ? null : (database.encrypted ? "YES" : "NO"));
                break;
            case "getDescription":
                wire.reply("result", database == null ? null : database.description);
                break;
            case "getPortNumber":
                wire.reply("result", database == null ? null : String.valueOf(database.port));
                break;
            case "getNotification":
                wire.reply("result", database == null ? null : String.valueOf(database.notification));
                break;
            case "getDistributedKey":
                wire.reply("result", database == null ? null : String.valueOf(database.distributedKey),
                    "multiplier", database == null ? null : String.valueOf(database.multiplier));
                break;
            default:
                String password = value(request, action.equals("moveDatabase") ? "sourcePassword"
                    : action.equals("setPasswordTo") ? "oldPassword" : "password");
                String key = null;
                boolean done = registry.adminPassword.equals(password);
                if (done) {
                    synchronized (registry) {
                        key = change(action, request, database);
                        done = key != null;
                        if (done) registry.changed();
                    }
                }
                wire.reply("result", done ? "succeed" : "failed", "key", action.equals("newDatabase") ? key : null);
        }
    }

    /** Applies a change; null when it can't be made. For newDatabase, the new database's key. */
    private String change(String action, Map<String, byte[]> request, Database database) throws Exception {
        String name = value(request, "databaseName");
        if (action.equals("setPasswordTo")) {
            registry.adminPassword = value(request, "newPassword");
            return "";
        }
        if (action.equals("newDatabase")) {
            if (name == null || name.isEmpty() || database != null) return null;
            int key = 1;
            for (Database each : registry.databases()) key = Math.max(key, each.distributedKey + 1);
            Database created = registry.create(name, 0);
            created.distributedKey = key;
            created.multiplier = 1;
            return String.valueOf(key);
        }
        if (database == null) return null;
        switch (action) {
            case "startDatabase":
                database.start(registry);
                break;
            case "duplicateDatabase":
                String copyName = value(request, "duplicatedName");
                if (copyName == null || copyName.isEmpty() || registry.database(copyName) != null) return null;
                registry.add(database.duplicate(copyName, registry.freePort()));
                break;
            case "renameDatabase":
                String newName = value(request, "newName");
                if (newName == null || newName.isEmpty() || registry.database(newName) != null) return null;
                registry.rename(database, newName);
                break;
            case "moveDatabase":
                // The database leaves this host; moving it to this host itself changes nothing.
                String host = value(request, "hostName");
                if (registry.address.equals(host) || Registry.hostName().equals(host)) return null;
                // Nothing is copied to the named host in this stub: the database is only dropped
                // from this registry, so it is gone rather than moved.
                registry.remove(database);
                break;
            case "deleteDatabase":
                registry.remove(database);
                break;
            case "setEncoding":
                database.encoding = value(request, "encoding");
                break;
            case "setEncryption":
                database.encrypted = "YES".equals(value(request, "encryption"));
                break;
            case "setDescription":
                database.description = value(request, "description");
                break;
            case "setPortNumber":
                boolean started = database.started();
                database.stop();
                database.port = Integer.parseInt(value(request, "portNumber"));
                if (started) database.start(registry);
                break;
            case "setNotification":
                database.notification = Integer.parseInt(value(request, "notify"));
                break;
            case "setDistributedKey":
                database.distributedKey = Integer.parseInt(value(request, "hostkey"));
                database.multiplier = Integer.parseInt(value(request, "multiplier"));
                break;
            case "setAutoStart":
                database.autostart = "1".equals(value(request, "yn"));
                break;
            case "addDatabaseToHostCode":
                database.hostCode = value(request, "hostCode");
                break;
            default:
                return null;
        }
        return "";
    }
}
