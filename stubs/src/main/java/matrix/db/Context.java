package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for a PLM server session. The server is a store folder: its plm.json holds the objects
 * and their connections, and the files that the objects name lie beside it. The session's connect
 * string is that folder.
 */
public class Context {
    private final String storeFolder;
    private final JsonObject store;

    public Context(String storeFolder) throws IOException {
        this.storeFolder = storeFolder;
        try (JsonReader reader = Json.createReader(new FileReader(new File(storeFolder, "plm.json")))) {
            this.store = reader.readObject();
        }
    }

    public Session getSession() {
        return new Session();
    }

    public class Session {
        public String getConnectString() {
            return storeFolder;
        }
    }

    /**
     * The store object with this physicalid; an unknown one throws, as the server would.
     */
    public JsonObject getObject(String physicalId) {
        JsonObject object = store.getJsonObject("objects").getJsonObject(physicalId);
        if (object == null)
            throw new IllegalArgumentException("No business object " + physicalId);
        return object;
    }

    public JsonArray getConnections() {
        JsonArray connections = store.getJsonArray("connections");
        return connections == null ? JsonArray.EMPTY_JSON_ARRAY : connections;
    }
}
