/*
 * Builds on disk everything the reader needs to treat issue 1001 as downloaded, copying from a
 * fixed source directory relative to the working directory into the paths the app's file manager
 * gives. layOut must run once the application instance exists, since every target path comes from
 * VPApplication's file manager. Each copy replaces an earlier file and each database is recreated,
 * so it can run again over an earlier layout.
 */
package com.selsaria.viewerplus.viewer;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Lays out the stand-in's free issue HOME-2024-01 (stubs/content/issues) where FileManager expects a
 * downloaded issue: descriptor and search databases, single-page PDFs, the "30" thumbnails as JPEG,
 * articles, tools and the downloaded/readable flags.
 */
public final class DownloadedIssue {

    public static final String APP_ID = "elnefen";
    /**
     * Every file-manager path below is keyed by this id.
     */
    public static final long ISSUE_ID = 1001L;
    /**
     * Page files are named 001 to 004 from this count.
     */
    public static final int PAGES = 4;

    private DownloadedIssue() {
    }

    public static void layOut() throws Exception {
        File src = new File("stubs/content/issues/HOME-2024-01");
        IFileManager fm = VPApplication.getInstance().getFileManager();
        sqlite(new File(src, "issue.sql"), fm.getIssueDescriptorDatabase(ISSUE_ID));
        sqlite(new File(src, "terms.sql"), fm.getIssueTermsDatabase(ISSUE_ID));
        for (int position = 1; position <= PAGES; position++) {
            String name = String.format("%03d", position);
            Files.copy(new File(src, "pages/" + name + ".pdf").toPath(), fm.getIssuePdfPage(ISSUE_ID, position).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            BufferedImage png = ImageIO.read(new File(src, "raster/" + name + ".png"));
            // JPEG has no alpha channel, so the PNG is first drawn onto an opaque RGB image of the
            // same size.
            BufferedImage rgb = new BufferedImage(png.getWidth(), png.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(png, 0, 0, null);
            ImageIO.write(rgb, "jpg", fm.getIssuePageRaster(ISSUE_ID, "30", position));
        }
        // Three article files, 001.html to 003.html, keyed by article ids 1 to 3.
        for (long article = 1; article <= 3; article++) {
            Files.copy(new File(src, String.format("articles/%03d.html", article)).toPath(),
                    fm.getIssueArticleFile(ISSUE_ID, article).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.copy(new File(src, "tools/tools.json").toPath(), fm.getIssueToolsFile(ISSUE_ID, "tools.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        fm.setDownloadedFlag(ISSUE_ID);
        fm.setCanReadFlag(ISSUE_ID);
    }

    /** Runs the script into a new SQLite file, with the user_version the app's helpers open it with. */
    private static void sqlite(File script, File target) throws IOException, java.sql.SQLException {
        // Starting from no file keeps the script's CREATE statements from meeting tables left by
        // an earlier run.
        Files.deleteIfExists(target.toPath());
        try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + target.getAbsolutePath(), new Properties());
             Statement st = db.createStatement()) {
            StringBuilder statement = new StringBuilder();
            for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                // Only whole-line comments and blank lines are skipped; a comment after code on
                // the same line stays in the statement.
                if (trimmed.startsWith("--") || trimmed.isEmpty()) {
                    continue;
                }
                statement.append(line).append('\n');
                // Lines collect until one ends with a semicolon, so a statement spread over lines,
                // such as "CREATE TABLE t (" then "id INTEGER);", runs as one update; text after
                // the last semicolon is never run.
                if (trimmed.endsWith(";")) {
                    st.executeUpdate(statement.toString());
                    statement.setLength(0);
                }
            }
            st.executeUpdate("PRAGMA user_version = 1");
        }
    }
}
