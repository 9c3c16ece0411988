/*
 * Static helpers for installing resource files: copying files, copying asset trees into the local
 * path, moving listed files with an MD5 check, deleting directories and making unique temporary
 * names. processLocalMove copies each file with copyFile and compares the copy's MD5 with the
 * expected one. It records in the shared LocalPartitionFull flag whether an I/O failure reported a
 * full disk. The copy buffer is static and shared, so copyFile is synchronized to keep two copies
 * from using it at once.
 */
package com.evtatec.atk.rmc.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.evtatec.atk.rmc.model.FileToMove;
import com.evtatec.atk.rmc.model.LocalConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

/**
 * Static methods for utilities operations.
 *
 */
public class Utils {

    private static final boolean DBG = false;

    private static final String TAG = "Utils";

    private static final int BUFFER_SIZE = 1024;

    /**
     * Buffer.
     */
    private static byte buffer[] = new byte[BUFFER_SIZE * 64];

    /**
     * true = full.
     */
    public static boolean LocalPartitionFull = false;

    /**
     * Disambiguates the partial copy.
     */
    public static String TempSuffix = "rkljEFDS";

    /**
     * Incremented on every call, so names made in the same millisecond still differ.
     */
    private static int fileNameCount = 0;

    /**
     *
     * @param lang
     * @return true when the lang is "mul" or "lib", or an nlg resource when
     *         nlg resources are not downloaded explicitly
     */
    public static boolean isSpecificLanguage(final String lang) {
        // The literals match LocalConfig's LIB, MUL and nlg constants. With explicit nlg download
        // off, "nlg_math" counts as specific. With it on, only "mul" and "lib" do.
        return lang.equals("mul") || lang.equals("lib")
                || (!LocalConfig.sUseNlgResExplicitDownload && (lang
                        .equals("nlg_math") || lang.equals("nlg_shape")
                        || lang.equals("nlg_music")
                        || lang.equals("nlg_analyzer") || lang
                            .equals("nlg_symbol")));
    }

    /**
     * Fix a prefix to build path using a "/" as a delimiter.
     *
     * @param prefix
     *            start of the path
     * @return the prepared prefix
     */
    public static String computePath(final String prefix) {
        // A null prefix yields an empty string. Where the separator is "/", "a" becomes "a/" and
        // "a/" is kept unchanged.
        final StringBuilder stringBuilder = new StringBuilder();
        if (prefix != null) {
            stringBuilder.append(prefix);
            if (!prefix.endsWith(File.separator)) {
                stringBuilder.append(File.separator);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Copy a file from "src" to "dst".
     *
     * @param src
     *            source file
     * @param dst
     *            dest file
     * @return true if the copy success false if the copy failed (in this case
     *         "dst" should be removed)
     */
    public static synchronized boolean copyFile(final String src, final String dst) {

        File file;

        // If src is absent, a file named src plus TempSuffix is used instead. If neither exists,
        // the method returns false without touching dst.
        boolean fileExist = (new File(src)).exists();

        if (!fileExist) {
            file = new File(src + TempSuffix);
            fileExist = file.exists();
        } else {
            file = new File(src);
        }

        if (fileExist) {

            File destFile = new File(dst);

            InputStream in = null;
            OutputStream out = null;

            int len;
            // Clears the shared buffer before each copy.
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;
            }

            try {

                in = new FileInputStream(file);
                // An existing destination is overwritten, because the output stream truncates it.
                destFile.createNewFile();
                out = new FileOutputStream(destFile);

                // Copies chunks of up to 64 KiB until read returns -1 (or 0).
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }

                // Destinations ending in ".so" are made executable for all users. Every
                // destination is then made readable for all.
                if (dst.substring(dst.length() - 3, dst.length()).equals(".so")) {
                    destFile.setExecutable(true, false);
                }

                destFile.setReadable(true, false);

                return true;

            } catch (IOException e) {
                Log.e(TAG, "..... error during copy - file src:" + src + " in dst:" + dst);
                Log.e(TAG, "..... error1: " + e);

                Log.d(TAG, "File exists " + file.exists()
                        + " existed at the beginning of the copy ? "
                        + fileExist);

                return false;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }

                } catch (IOException e) {
                    Log.e(TAG, "..... error during copy - file src:" + src + " in dst:" + dst);
                    Log.e(TAG, "..... error2: " + e);
                    // Returning here overrides the true from the try block, so a failure while
                    // closing reports the whole copy as failed.
                    return false;
                }

            }

        }

        return false;
    }

    /**
     * Move all files described in listfile ("filesToMove") from "src" to "dest"
     * Return true if all is ok
     *
     * @param filesToMove
     *            list of file s to move from "src" to "dest"
     * @return true when all files were moved
     */
    public static boolean processLocalMove(final List<FileToMove> filesToMove) {
        // An empty list counts as success.
        if (filesToMove.isEmpty()) {
            return true;
        }

        boolean success = true;
        boolean partitionFull = false;
        // Keeps going after a failure, so every file is attempted. The result is false if any
        // single move fails.
        for (final FileToMove fileToMove : filesToMove) {
            if (!processLocalMove(fileToMove)) {
                success = false;
                // Each single move overwrites the flag, so it is collected per failure here and
                // written back once at the end.
                partitionFull |= LocalPartitionFull;
            }
        }

        LocalPartitionFull = partitionFull;

        return success;
    }

    /**
     * Copy "srcFilename" to "destFilename" Return true if the copy and the md5
     * check are ok
     *
     * @param fileToMove
     *            filename to copy from "srcFilename" to "destFilename"
     * @return true when the copy is successful
     */
    public static boolean processLocalMove(final FileToMove fileToMove) {
        boolean success = copyFile(fileToMove.getSrcFilename(), fileToMove.getDestFilename());

        // When copyFile fails, success stays false and LocalPartitionFull keeps the value it had
        // before.
        if (success) {
            try {
                // Cleared once the copy succeeds, so a value left by an earlier file does not
                // carry over to this one.
                LocalPartitionFull = false;
                // Hashes the written destination rather than the source, so a truncated or
                // corrupted copy fails the check.
                success = Md5Builder.getMd5(fileToMove.getDestFilename()).equals(
                        fileToMove.getMd5());
            } catch (final IOException e) {
                success = false;
                // Only an I/O error whose message mentions "No space left" marks the partition as
                // full.
                LocalPartitionFull = e.getMessage().contains("No space left");
            } catch (final NoSuchAlgorithmException e) {
                success = false;
            }
        }
        return success;

    }

    public static String getRandomFileName() {
        final String prefix = LocalConfig.VO_PREFIX;
        final UUID fileName = UUID.randomUUID();
        // The prefix, then the first 20 characters of the UUID text (three of them hyphens), then
        // the current milliseconds, then the incremented counter.
        return prefix + fileName.toString().substring(0, 20)
                + System.currentTimeMillis() + ++fileNameCount;

    }

    /**
     * Delete the directory.
     *
     * @param dir
     *            The directory path
     * @return true when the directory was deleted
     */
    public static boolean deleteDir(final String dir) {
        return deleteDir(new File(dir));
    }

    /**
     * Delete the directory.
     *
     * @param dir
     *            The directory path.
     * @return true when the directory was deleted
     */
    public static boolean deleteDir(final File dir) {
        if (dir.isDirectory()) {
            // The "checked" marker is removed before the general pass over the children.
            final File checkedFile = new File(dir + File.separator + LocalConfig.CHECKED);
            if (checkedFile.exists()) {
                checkedFile.delete();
            }

            // Recurses depth first. The first child that cannot be deleted stops the walk and
            // returns false, leaving the remaining entries in place.
            final String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                final boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // A plain file is deleted directly. A directory can only be deleted once it has been
        // emptied above.
        return dir.delete();
    }

    /**
     * Copies a langpack from the directory "assets" of the application into the
     * LOCAL_PATH directory.
     *
     * @param context
     *            Activity context
     * @param asset
     *            the name of the folder containing the langpack
     */
    public static void initDefaultLangPack(final Context context, final String asset) {

        // getLocalPath ends in a separator, which copyAssetsFile relies on because it joins dest
        // and asset with no separator.
        final String localDir = LocalConfig.getLocalPath(context);

        try {
            // copy the folder with all content
            copyFileOrDirFromAssets(asset, localDir, context);
        }

        catch (final IOException e) {
            // Failures are logged and swallowed, so a partial copy may remain on disk.
            Log.e(TAG, "> impossible to copy the default langPack");
            Log.e(TAG, "> error: " + e);
        }

    }

    public static void copyAssetsFile(final String asset, final String dest,
            final Context context) throws IOException {
        // No separator is inserted: dest "x/" and asset "en/a.bin" give "x/en/a.bin". So dest must
        // end with a separator.
        final String newFileName = dest + asset;

        final AssetManager assetManager = context.getAssets();
        final byte[] dataBuffer = new byte[BUFFER_SIZE];
        // Closed in the finally block even if the output file cannot be created.
        final InputStream in = assetManager.open(asset);
        OutputStream out = null;
        try {
            out = new FileOutputStream(newFileName);

            int read;
            while ((read = in.read(dataBuffer)) != -1) {
                out.write(dataBuffer, 0, read);
            }

            out.flush();
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }

    }

    /**
     * Copy a file from asset folder to localFiles.
     *
     * @param path
     *            Path of the asset.
     * @param dest
     *            Destination path.
     * @param context
     *            Activity context.
     * @throws IOException
     */
    public static void copyFileOrDirFromAssets(final String path, final String dest,
            final Context context) throws IOException {

        final AssetManager assetManager = context.getAssets();

        // AssetManager.list returns an empty array for a plain file, so an empty result means the
        // path is copied as a single file.
        String assets[] = assetManager.list(path);
        if (assets.length == 0) {
            copyAssetsFile(path, dest, context);
        } else {
            // Directories are created at dest + separator + path, while files are written to dest
            // + path. When dest ends in a separator, both name the same place.
            final String fullPath = dest + File.separator + path;
            final File dir = new File(fullPath);
            if (!dir.exists()) {
                dir.setReadable(true);
                dir.setWritable(true);
                dir.setExecutable(true);
                dir.mkdirs();
            }
            // Children are passed by their full asset path with the same dest. For example, "en"
            // with child "a.bin" recurses on "en/a.bin".
            for (int i = 0; i < assets.length; ++i) {
                copyFileOrDirFromAssets(path + File.separator + assets[i], dest, context);
            }
        }

    }

}
