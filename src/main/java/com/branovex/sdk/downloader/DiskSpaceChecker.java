/*
 * Decides whether the volume holding a download folder has room to start downloads, and recognises
 * out-of-space exceptions. The required minimum comes from the registered DownloaderPlugin and is
 * computed from the volume's total size.
 */
package com.branovex.sdk.downloader;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;

import java.io.File;

class DiskSpaceChecker {

    /**
     * isNoSpaceError compares exception messages against this exact text.
     */
    static String notEnoughSpaceMessage = "NOT_ENOUGH_DISK_SPACE_MESSAGE";

    /**
     * Must be set before any check. When it is null, the exception thrown below is caught by the
     * method's own catch, which logs it and returns true.
     */
    static DownloaderPlugin minSpaceProvider;

    static boolean hasEnoughDiskSpace(File base) {
        boolean result = true;
        try {
            File extSdCard = Environment.getExternalStorageDirectory();
            // A null external storage directory skips the check and returns true.
            if (extSdCard != null) {
                File f = base;
                // StatFs needs an existing path, so the folder is replaced by its nearest existing
                // ancestor.
                while (!f.exists()) {
                    f = f.getParentFile();
                }
                StatFs statFs = new StatFs(f.getAbsolutePath());
                long blockSize;
                long total;
                long available;
                // Below API 18, sizes come from block counts: 1000 free blocks of 4096 bytes give
                // 4,096,000 available bytes.
                if (Build.VERSION.SDK_INT >= 18) {
                    total = statFs.getTotalBytes();
                    available = statFs.getAvailableBytes();
                } else {
                    blockSize = statFs.getBlockSize();
                    long totalBlocks = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    available = availableBlocks * blockSize;
                    total = totalBlocks * blockSize;
                }
                if (minSpaceProvider != null) {
                    long minSpace = minSpaceProvider.computeLimit(total);
                    if (available < minSpace) {
                        result = false;
                        Logger.warn("DiskSpace", "Not enough disk space to start downloads (" + StringFormatter.formatBytes(available) + "/" + StringFormatter.formatBytes(minSpace) + ")");
                    }
                } else {
                    String message = "Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK";
                    Logger.error("DiskSpace", message);
                    throw new RuntimeException(message);
                }
            }
        } catch (Exception e) {
            // Any failure leaves result true, so a failed check never blocks downloads.
            Logger.error("DiskSpace", "Error while checking available disk space: " + e.getMessage(), e);
        }
        return result;
    }


    /**
     * True when the message equals notEnoughSpaceMessage, or, from API 21, when the direct cause
     * is an ErrnoException with ENOSPC. Deeper causes are not inspected.
     */
    static boolean isNoSpaceError(Exception exception) {
        if (exception != null) {
            if (exception.getMessage() != null) {
                String message = exception.getMessage();
                if (message.equals(notEnoughSpaceMessage)) {
                    return true;
                }
            }
            if (Build.VERSION.SDK_INT >= 21) {
                Throwable cause = exception.getCause();
                if (cause != null && cause instanceof ErrnoException) {
                    int errno = ((ErrnoException) cause).errno;
                    return errno == OsConstants.ENOSPC;
                }
            }
        }
        return false;
    }


}
