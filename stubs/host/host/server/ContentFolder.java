// Stand-in for the publisher's content store behind the app's web services: reads the content folder
// (stubs/content) and builds, at request time, the SQLite files from their SQL scripts and the zips of issue
// parts from their files.
package host.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class ContentFolder {

    /** One issue of a catalog, as the content service needs it. */
    static class Issue {
        final long id;
        final String code;
        final String sku;
        final boolean free;
        final File dir;

        Issue(long id, String code, String sku, boolean free, File dir) {
            this.id = id;
            this.code = code;
            this.sku = sku;
            this.free = free;
            this.dir = dir;
        }
    }

    final File root;

    ContentFolder(File root) {
        this.root = root;
    }

    File file(String first, String... more) {
        File f = new File(root, first);
        for (String m : more) {
            f = new File(f, m);
        }
        return f;
    }

    /** The SQL script of an app's catalog: catalog/{appId}.sql. */
    File catalogScript(String appId) {
        return file("catalog", appId + ".sql");
    }

    /** Looks the issue code up in the catalogs; null when no catalog has it or it has no content folder. */
    Issue findIssue(String code) throws IOException, SQLException {
        File[] scripts = file("catalog").listFiles((d, name) -> name.endsWith(".sql"));
        if (scripts == null) {
            return null;
        }
        Arrays.sort(scripts);
        for (File script : scripts) {
            try (Connection db = open("")) {
                run(db, script);
                try (PreparedStatement st = db.prepareStatement("SELECT id, sku, free FROM issue WHERE issue_code=?")) {
                    st.setString(1, code);
                    try (ResultSet rs = st.executeQuery()) {
                        if (rs.next()) {
                            File dir = file("issues", code);
                            if (!dir.isDirectory()) {
                                return null;
                            }
                            return new Issue(rs.getLong(1), code, rs.getString(2), "true".equals(rs.getString(3)), dir);
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Whether a catalog sells the sku as a subscription. */
    boolean isSubscription(String sku) throws IOException, SQLException {
        File[] scripts = file("catalog").listFiles((d, name) -> name.endsWith(".sql"));
        if (scripts == null) {
            return false;
        }
        for (File script : scripts) {
            try (Connection db = open("")) {
                run(db, script);
                try (PreparedStatement st = db.prepareStatement("SELECT 1 FROM subscription WHERE lower(sku)=?")) {
                    st.setString(1, sku.toLowerCase());
                    try (ResultSet rs = st.executeQuery()) {
                        if (rs.next()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Whether the page at this position is marked preview in the issue's descriptor. */
    boolean isPreviewPage(Issue issue, int position) throws IOException, SQLException {
        File script = new File(issue.dir, "issue.sql");
        if (!script.isFile()) {
            return false;
        }
        try (Connection db = open("")) {
            run(db, script);
            try (PreparedStatement st = db.prepareStatement("SELECT preview FROM page WHERE position=?")) {
                st.setInt(1, position);
                try (ResultSet rs = st.executeQuery()) {
                    return rs.next() && "true".equals(rs.getString(1));
                }
            }
        }
    }

    /** The password of an app's test catalog: the line of catalog/{appId}.test-password; null without it. */
    String testPassword(String appId) throws IOException {
        File f = file("catalog", appId + ".test-password");
        return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).get(0).trim() : null;
    }

    byte[] sqlite(File script) throws IOException, SQLException {
        return sqlite(script, true);
    }

    /**
     * Builds a SQLite file from the script and returns its bytes, without a catalog's issues marked test
     * unless asked. Its user_version is 1, the version that the app's SQLiteOpenHelpers open it with.
     */
    byte[] sqlite(File script, boolean testIssues) throws IOException, SQLException {
        File tmp = File.createTempFile("stand-in", ".sqlite");
        try {
            Files.delete(tmp.toPath());
            try (Connection db = open(tmp.getAbsolutePath())) {
                run(db, script);
                if (!testIssues) {
                    try (PreparedStatement st = db.prepareStatement("DELETE FROM issue WHERE test=?")) {
                        st.setString(1, "true");
                        st.executeUpdate();
                    }
                }
                try (Statement st = db.createStatement()) {
                    st.executeUpdate("PRAGMA user_version = 1");
                }
            }
            return Files.readAllBytes(tmp.toPath());
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    private static Connection open(String path) throws SQLException {
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + path, new Properties());
    }

    /** Runs the statements of the script: each ends with ';' at the end of a line; '--' lines are comments. */
    private static void run(Connection db, File script) throws IOException, SQLException {
        List<String> lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
        StringBuilder statement = new StringBuilder();
        try (Statement st = db.createStatement()) {
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.startsWith("--") || trimmed.isEmpty()) {
                    continue;
                }
                statement.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    st.executeUpdate(statement.toString());
                    statement.setLength(0);
                }
            }
        }
    }

    /** A zip of the given entries; each entry is {name, bytes}. */
    static byte[] zip(List<Object[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Object[] entry : entries) {
                zip.putNextEntry(new ZipEntry((String) entry[0]));
                zip.write((byte[]) entry[1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The files under dir, as {prefix + relative path, bytes}, sorted by path. */
    static List<Object[]> tree(File dir, String prefix) throws IOException {
        List<Object[]> entries = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children == null) {
            return entries;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                entries.addAll(tree(child, prefix + child.getName() + "/"));
            } else {
                entries.add(new Object[]{prefix + child.getName(), Files.readAllBytes(child.toPath())});
            }
        }
        return entries;
    }

    /** The image re-encoded as a JPEG, the format the app stores its page thumbnails in. */
    static byte[] jpeg(File image) throws IOException {
        BufferedImage src = ImageIO.read(image);
        BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(src, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", out);
        return out.toByteArray();
    }
}
