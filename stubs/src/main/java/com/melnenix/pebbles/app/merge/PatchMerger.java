/*
 * Stand-in for the maker's library class com.melnenix.pebbles.app.merge.PatchMerger, which is not
 * available: written from its callers (EchOS's MergeEngine and PatchMergerPostprocessor). It lays
 * patch archives over a base archive and writes the merged archive.
 */
package com.melnenix.pebbles.app.merge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PatchMerger {

    private final File base;
    private final File[] patches;
    private final File output;

    public PatchMerger(File base, File patch, File output) {
        this(base, new File[] { patch }, output);
    }

    public PatchMerger(File base, File[] patches, File output) {
        this.base = base;
        this.patches = patches;
        this.output = output;
    }

    /**
     * Unpacks the base archive into a work folder, unpacks each patch over it in order (a file of
     * a later patch replaces the same file of the base or an earlier patch), runs
     * {@link #postprocess(File)} on the folder and packs the folder into the output archive.
     *
     * @throws IllegalStateException when an archive cannot be read or the output written
     */
    public void run() {
        File workDir = new File(output.getParentFile(), output.getName() + ".merge");
        try {
            delete(workDir);
            unzip(base, workDir);
            for (File patch : patches) {
                unzip(patch, workDir);
            }
            postprocess(workDir);
            zip(workDir, output);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to merge " + base.getName() + " with its patches into "
                    + output.getName() + ": " + e.getMessage(), e);
        } finally {
            delete(workDir);
        }
    }

    /**
     * Called with the merged folder before it is packed.
     */
    public void postprocess(File dir) {
    }

    private static void unzip(File archive, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
        try {
            ZipEntry e;
            int entries = 0;
            while ((e = in.getNextEntry()) != null) {
                entries++;
                File f = new File(dir, e.getName());
                if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                    throw new IOException("Entry outside of the archive's folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(f);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
            }
            if (entries == 0) {
                throw new IOException("Not a zip archive or empty: " + archive.getAbsolutePath());
            }
        } finally {
            in.close();
        }
    }

    private static void zip(File dir, File archive) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
        try {
            addToZip(out, dir, "");
        } finally {
            out.close();
        }
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        for (File f : dir.listFiles()) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addToZip(out, f, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(f);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static void delete(File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                delete(child);
            }
        }
        f.delete();
    }
}
