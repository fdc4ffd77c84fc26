package com.selsaria.viewerplus.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers for listing and moving files.
 */
public class VPFileUtils {

    /**
     * Lists the files of dir whose name ends with suffix (any file with a null suffix). The result
     * is never null: a missing or unreadable dir gives an empty list.
     *
     * @param sortByName sort the result by file name, ascending (timestamp names: oldest first)
     * @param recursive  also list the matching files of the subdirectories
     */
    public static List<File> getListFiles(File dir, String suffix, boolean sortByName, boolean recursive) {
        List<File> result = new ArrayList<File>();
        // listFiles gives null for a missing dir, a plain file or an unreadable dir; each of these
        // adds nothing.
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    if (recursive) {
                        // Subdirectory results are not sorted here, since the sort below covers
                        // the whole list.
                        result.addAll(getListFiles(f, suffix, false, true));
                    }
                } else if (suffix == null || f.getName().endsWith(suffix)) {
                    result.add(f);
                }
            }
        }
        if (sortByName) {
            Collections.sort(result, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // The comparison is by character, so "10" sorts before "9"; timestamp names
                    // need equal length to sort oldest first.
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
        return result;
    }

    /**
     * Moves file into destDir under the same name, replacing a file already there. Falls back to
     * copy and delete when a rename is not possible (for example across file systems).
     */
    public static void move(File file, File destDir) throws IOException {
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("Cannot create " + destDir);
        }
        File dest = new File(destDir, file.getName());
        // renameTo returns false instead of throwing, for example across file systems, so the copy
        // below runs.
        if (file.renameTo(dest)) {
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            // Opening the output truncates a file already at dest, which is how it gets replaced.
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // The nested finally blocks close both streams even when the copy throws; a
                // partial dest may then remain.
                out.close();
            }
        } finally {
            in.close();
        }
        // Deleted only after both streams are closed; if this fails, both copies remain and the
        // caller gets an exception.
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file + " after copying it to " + dest);
        }
    }
}
