package com.matrixone.apps.domain.util;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import matrix.db.Context;

/**
 * Stand-in for the PLM server's MQL commands, answered from the store of the session:
 * "expand bus ID from rel REL type TYPE select bus S... dump SEP" and
 * "print bus ID select S dump SEP". $1, $2... take the arguments in order.
 */
public class MqlUtil {

    public static String mqlCommand(Context context, String command, String... args) {
        List<String> words = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).matches("\\$[0-9]+"))
                words.set(i, args[Integer.parseInt(words.get(i).substring(1)) - 1]);
        }
        int n = words.size();
        if (n >= 12 && words.subList(0, 2).equals(List.of("expand", "bus")) && words.subList(3, 5).equals(List.of("from", "rel"))
                && words.get(6).equals("type") && words.subList(8, 10).equals(List.of("select", "bus")) && words.get(n - 2).equals("dump")) {
            String id = words.get(2);
            String rel = words.get(5);
            String type = words.get(7);
            String separator = words.get(n - 1);
            context.getObject(id);
            StringJoiner rows = new StringJoiner("\n");
            for (JsonValue value : context.getConnections()) {
                JsonObject connection = (JsonObject) value;
                if (connection.getString("from").equals(id) && connection.getString("rel").equals(rel)) {
                    String to = connection.getString("to");
                    JsonObject object = context.getObject(to);
                    if (object.getString("type").equals(type)) {
                        StringJoiner row = new StringJoiner(separator);
                        row.add("1").add(rel).add("to").add(type).add(object.getString("name", "")).add(object.getString("revision", ""));
                        for (String selectable : words.subList(10, n - 2))
                            row.add(String.join(separator, select(context, to, selectable)));
                        rows.add(row.toString());
                    }
                }
            }
            return rows.toString();
        }
        if (n == 7 && words.subList(0, 2).equals(List.of("print", "bus")) && words.get(3).equals("select") && words.get(5).equals("dump"))
            return String.join(words.get(6), select(context, words.get(2), words.get(4)));
        // Only the two command shapes named above are answered here, and every other command
        // throws IllegalArgumentException, whereas the PLM server's MQL runs its whole command
        // language.
        throw new IllegalArgumentException("Unknown MQL command: " + command);
    }

    private static List<String> select(Context context, String id, String selectable) {
        JsonObject object = context.getObject(id);
        List<String> values = new ArrayList<>();
        if (selectable.equals("physicalid")) {
            values.add(id);
        } else if (selectable.startsWith("attribute[") && selectable.endsWith("]")) {
            JsonObject attributes = object.getJsonObject("attributes");
            String name = selectable.substring("attribute[".length(), selectable.length() - 1);
            values.add(attributes == null ? "" : attributes.getString(name, ""));
        } else {
            JsonObject selects = object.getJsonObject("select");
            JsonArray found = selects == null ? null : selects.getJsonArray(selectable);
            if (found != null) {
                for (JsonString value : found.getValuesAs(JsonString.class))
                    values.add(value.getString());
            }
        }
        return values;
    }
}
