/*
 * Gathers candidate storage directory paths from the platform external storage directory, then
 * from the mount points in /system/etc/vold.fstab and vfat entries in /proc/mounts, skipping paths
 * already listed. A file that cannot be read simply adds nothing: a vold.fstab failure is ignored
 * and a /proc/mounts failure is logged. getAllStorageDirsWithSpace then keeps only directories
 * where StatFs reports free space.
 */
package com.jalnetra.scatter.util;

import android.os.Environment;
import android.os.StatFs;

import com.jalnetra.scatter.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSystem {

    public static String getSDCardDir() {

        // If the reported directory does not exist, a fixed fallback path is returned without
        // being checked.
        File sdcard_path = Environment.getExternalStorageDirectory();

        if(sdcard_path.exists()) {
            return sdcard_path.getAbsolutePath();
        } else {
            return "/mnt/sdcard";
        }

    }

    public static List<String> getAllStorageDirsWithSpace() {
        List<String> dirsToTest = new ArrayList<String>(getAllStorageDirs());
        List<String> okayDirs = new ArrayList<String>();
        // Only keep directories that report free space
        for(String dir : dirsToTest) {
            // getFreeDiskSpace returns 0 on any error, so unreadable directories are dropped
            // together with full ones.
            if(getFreeDiskSpace(dir) > 0) {
                okayDirs.add(dir);
            }
        }

        return okayDirs;
    }

    public static List<String> getAllStorageDirs() {
        List<String> allDirs = new ArrayList<String>();
        // The platform directory always comes first. The helpers skip only exact string
        // duplicates, so the same place under two spellings appears twice.
        allDirs.add(getSDCardDir());
        addFStabStorageDirs(allDirs);
        addMountStorageDirs(allDirs);

        return allDirs;
    }

    /** Returns the primary sdcard directory plus the mount points found in
     * vold.fstab and /proc/mounts.
     */
    public static  List<String> getExternalStorageDirs() {
        List<String> allDirs = new ArrayList<String>();
        allDirs.add(getSDCardDir());
        addFStabStorageDirs(allDirs);
        addMountStorageDirs(allDirs);
        return allDirs;
    }

    // Adds existing absolute paths of vfat mounts listed in /proc/mounts
    private static void addMountStorageDirs(List<String> ls) {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"))) {

            String line;
            while((line = br.readLine()) != null) {
                // The match is a substring test on the whole line. Each space-separated field that
                // starts with "/", is not under /dev/block and exists is added, so a line
                // "/dev/block/x /mnt/sdcard vfat rw" adds /mnt/sdcard.
                if(line.contains("vfat")) {
                    String[] possiblePaths = line.split(" ");
                    for(String possiblePath : possiblePaths) {
                        if(possiblePath.startsWith("/") && !possiblePath.startsWith("/dev/block") && new File(possiblePath).exists()) {
                            if(new File(possiblePath).isAbsolute()) {
                                if(!ls.contains(possiblePath)) {
                                    ls.add(possiblePath);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Throwable t) {
            // Any error is logged, and the paths added before it are kept.
            AppLog.e(t);
        }

    }

    // Adds the mount points of dev_mount entries in vold.fstab
    private static void addFStabStorageDirs(List<String> ls) {
        try (BufferedReader br = new BufferedReader(new FileReader("/system/etc/vold.fstab"))) {

            String line;
            while((line = br.readLine()) != null) {
                line = line.trim();

                // The third space-separated field is taken as the mount point, so "dev_mount
                // sdcard /mnt/sdcard auto" gives /mnt/sdcard. Tabs or repeated spaces shift the
                // fields.
                if(line.startsWith("dev_mount")) {
                    String[] splitRes = line.split(" ");

                    // Lines with fewer than three fields are skipped.
                    if(splitRes == null || splitRes.length < 3) continue;

                    File f = new File(splitRes[2]);
                    if(f.isAbsolute()) {
                        if(!ls.contains(f.getAbsolutePath())) {
                            ls.add(f.getAbsolutePath());
                        }
                    }
                }
            }
        } catch(IOException e) {}

    }

    public static long getFreeDiskSpace(String location) {
        // Stays 0 if StatFs throws, for example for a path that does not exist.
        long availBytes = 0;

        try {
            StatFs stat = new StatFs(location);
            // Casting to long before multiplying keeps large volumes from overflowing int:
            // 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes.
            availBytes = (long)stat.getAvailableBlocks() * stat.getBlockSize();
        } catch(Exception e)
        {
        }
        return availBytes;
    }

}
