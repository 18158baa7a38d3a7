// Stand-in for the switcher's StatusHub status server, for running and trying the app on this
// machine. The real hub is not part of this project; this one keeps the status tables in the
// app's PostgreSQL database and speaks the hub's line protocol on a loopback TCP port.
//
// Run: java -cp postgresql.jar stubs/statushub/StatusHubStandIn.java
// Settings (system properties): xwm.db.url, xwm.db.user, xwm.db.password, statushub.port,
// statushub.sql (the table script, by default stubs/statushub/status-tables.sql).

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts each connection on its own thread and reads it line by line: Listen# adds the table to
 * that connection's set and answers Ready#, Unlisten# removes it, Execute# is only printed, and
 * Request# writes one value column of the row whose primary-key values come from the row id split
 * on dots. An update that touches no row becomes an insert, so listeners get Insert# before
 * Notify#. Database work is serialized on the one shared connection, and each client's listen set
 * and writer are guarded by that client's own lock.
 */
public class StatusHubStandIn {

    private static Connection db;
    private static final List<Client> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("xwm.db.url", "jdbc:postgresql://127.0.0.1:5432/xwm");
        String user = System.getProperty("xwm.db.user", "postgres");
        String password = System.getProperty("xwm.db.password", "");
        int port = Integer.parseInt(System.getProperty("statushub.port", "9500"));
        Path sql = Path.of(System.getProperty("statushub.sql", "stubs/statushub/status-tables.sql"));

        db = DriverManager.getConnection(url, user, password);
        runScript(sql);
        System.out.println("Ran " + sql);

        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("StatusHub stand-in listening on " + server.getLocalSocketAddress());
            int count = 0;
            while (true) {
                Socket socket = server.accept();
                Client client = new Client(++count, socket);
                clients.add(client);
                new Thread(client, "client-" + count).start();
            }
        }
    }

    /** Runs the statements of the script, split on ";" at line end; "--" comment lines are dropped. */
    private static void runScript(Path file) throws IOException, SQLException {
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.trim().startsWith("--")) {
                text.append(line).append('\n');
            }
        }
        try (Statement st = db.createStatement()) {
            for (String statement : text.toString().split("(?m);\\s*$")) {
                if (!statement.isBlank()) {
                    st.execute(statement);
                }
            }
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** Sends a line to every connection that listens to the table. */
    private static void sendToListeners(String table, String line) {
        for (Client client : clients) {
            if (client.listens(table)) {
                client.send(line);
            }
        }
    }

    /** Request#T:row:column:value. Updates (or inserts) the row, then tells the listeners. */
    private static void request(String body) throws SQLException {
        String[] token = body.split(":", 4);
        if (token.length < 4) {
            System.out.println("  refused: Request needs table:row:column:value");
            return;
        }
        String table = token[0];
        String rowId = token[1];
        String column = token[2];
        String value = token[3];

        boolean inserted;
        synchronized (db) {
            DatabaseMetaData meta = db.getMetaData();
            String schema = db.getSchema();

            Map<String, String> columnTypes = new LinkedHashMap<>();
            try (ResultSet rs = meta.getColumns(null, schema, table, null)) {
                while (rs.next()) {
                    columnTypes.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
                }
            }
            if (columnTypes.isEmpty()) {
                System.out.println("  refused: no table " + table);
                return;
            }

            Map<Short, String> keyBySeq = new TreeMap<>();
            try (ResultSet rs = meta.getPrimaryKeys(null, schema, table)) {
                while (rs.next()) {
                    keyBySeq.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            List<String> keys = new ArrayList<>(keyBySeq.values());
            String[] keyValues = rowId.split("\\.", -1);
            if (keyValues.length != keys.size()) {
                System.out.println("  refused: row id " + rowId + " does not match key columns " + keys);
                return;
            }
            if (!columnTypes.containsKey(column) || keys.contains(column)) {
                System.out.println("  refused: " + column + " is not a value column of " + table);
                return;
            }

            Object columnValue = value;
            if ("bool".equals(columnTypes.get(column))) {
                if ("t".equals(value)) {
                    columnValue = Boolean.TRUE;
                } else if ("f".equals(value)) {
                    columnValue = Boolean.FALSE;
                } else {
                    System.out.println("  refused: boolean column " + column + " takes t or f");
                    return;
                }
            }

            StringBuilder where = new StringBuilder();
            for (String key : keys) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(quote(key)).append(" = ?");
            }
            String update = "UPDATE " + quote(table) + " SET " + quote(column) + " = ?" + where;
            try (PreparedStatement ps = db.prepareStatement(update)) {
                ps.setObject(1, columnValue);
                for (int i = 0; i < keyValues.length; i++) {
                    ps.setString(i + 2, keyValues[i]);
                }
                inserted = ps.executeUpdate() == 0;
            }

            if (inserted) {
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (String key : keys) {
                    names.append(quote(key)).append(", ");
                    marks.append("?, ");
                }
                names.append(quote(column));
                marks.append("?");
                String insert = "INSERT INTO " + quote(table) + " (" + names + ") VALUES (" + marks + ")";
                try (PreparedStatement ps = db.prepareStatement(insert)) {
                    for (int i = 0; i < keyValues.length; i++) {
                        ps.setString(i + 1, keyValues[i]);
                    }
                    ps.setObject(keyValues.length + 1, columnValue);
                    ps.executeUpdate();
                }
            }
        }

        System.out.println("  " + (inserted ? "inserted " : "updated ") + table + " " + rowId + " " + column + " = " + value);
        if (inserted) {
            sendToListeners(table, "Insert#" + table + ":" + rowId);
        }
        sendToListeners(table, "Notify#" + table + ":" + rowId + ":" + column + ":" + value);
    }

    /** One connection from the app: reads its lines until it closes. */
    private static class Client implements Runnable {

        private final int id;
        private final Socket socket;
        private final Set<String> listened = new HashSet<>();
        private BufferedWriter out;

        Client(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        synchronized boolean listens(String table) {
            return listened.contains(table);
        }

        synchronized void send(String line) {
            try {
                out.write(line);
                out.write('\n');
                out.flush();
                System.out.println("[" + id + "] -> " + line);
            } catch (IOException e) {
                System.out.println("[" + id + "] send failed: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            System.out.println("[" + id + "] connected from " + socket.getRemoteSocketAddress());
            try (socket;
                 BufferedReader in = new BufferedReader(
                         new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                synchronized (this) {
                    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                }
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("[" + id + "] <- " + line);
                    handle(line);
                }
            } catch (IOException e) {
                System.out.println("[" + id + "] " + e.getMessage());
            } finally {
                clients.remove(this);
                System.out.println("[" + id + "] closed");
            }
        }

        private void handle(String line) {
            if (line.startsWith("Listen#")) {
                String table = line.substring("Listen#".length());
                synchronized (this) {
                    listened.add(table);
                }
                send("Ready#" + table);
            } else if (line.startsWith("Unlisten#")) {
                synchronized (this) {
                    listened.remove(line.substring("Unlisten#".length()));
                }
            } else if (line.startsWith("Request#")) {
                try {
                    request(line.substring("Request#".length()));
                } catch (SQLException e) {
                    System.out.println("  request failed: " + e.getMessage());
                }
            } else if (line.startsWith("Execute#")) {
                System.out.println("  execute taken (no switcher here): " + line.substring("Execute#".length()));
            } else {
                System.out.println("  unknown line ignored");
            }
        }
    }
}
