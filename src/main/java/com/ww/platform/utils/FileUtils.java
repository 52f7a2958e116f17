/*
 * Reads and writes files in a folder on external storage named after the app's package, with the
 * path fixed at construction. Reading returns the whole file as UTF-8 text, or null if the file is
 * absent or a read fails. Writing creates missing folders and overwrites the file.
 */
package com.ww.platform.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 读写SD卡上游戏目录（SD卡根目录下以包名命名的目录，见 PhoneTool.init）中的文件
 */
public class FileUtils {
    private final String dir;

    public FileUtils(Context context) {
        dir = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator;
    }

    /**
     * @return 文件内容，文件不存在或读取失败时返回null
     */
    public String readSDFile(String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized from the file's length. The loop stops when the buffer is full
            // or the stream ends, so a file that shrank meanwhile yields only the bytes actually
            // read.
            byte[] buf = new byte[(int) file.length()];
            int len = 0;
            int n;
            while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
            }
            in.close();
            return new String(buf, 0, len, "UTF-8");
        } catch (IOException e) {
            LogWawa.e(e);
            return null;
        }
    }

    public void writeSDFile(String fileName, byte[] data) throws IOException {
        File file = new File(dir, fileName);
        // Creates any missing folders, including subfolders named within fileName.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
