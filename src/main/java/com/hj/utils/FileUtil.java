/*
 * Writes streams and bitmaps under the app's external storage root, checks for and deletes files
 * there, and reads whole streams into bytes or text. The public writers first check
 * Utils.isSDCardEnabled, then call createSDDir and createSDFile, which use getDirPath and
 * getFilePath to join segments onto Const.APP_ROOT_PATH with one separator between each. Most
 * failures are caught inside the methods and logged; readStream and isFileExist declare their
 * exceptions instead. Deletion walks the root recursively, removing files and then each emptied
 * folder.
 */
package com.hj.utils;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

    // 拼接路径字符串
    /**
     * @description params是数组参数，其中0为前导目录，最后一个参数为文件名
     */
    public static String getFilePath(String... params) {
        // Every segment except the last gets a trailing separator unless it already has one; for
        // example ("/sd/app/", "mediaRes", "12.mp3") gives "/sd/app/mediaRes/12.mp3". No arguments
        // yield an empty string, and a null segment before the last throws NullPointerException.
        String dir = "";
        for (int i = 0; i < params.length; i++) {
            if (i == params.length - 1) {
                dir += params[(params.length - 1)];
            } else {
                dir += (params[i].endsWith(File.separator) ? params[i]
                        : params[i] + File.separator);
            }
        }
        LogUtil.d(TAG, "getFilePath()得到的文件路径是" + dir);
        return dir;
    }

    public static String getDirPath(String... params) {
        // Works like getFilePath except the last segment also gets a trailing separator, so (root,
        // "images") yields root + "images/".
        String dir = "";
        for (int i = 0; i < params.length; i++) {
            dir += (params[i].endsWith(File.separator) ? params[i] : params[i]
                    + File.separator);
        }
        LogUtil.d(TAG, "getDir()得到的目录路径是" + dir);
        return dir;
    }

    public static File write2SDFromInput(String dir, String fileName,
            InputStream inputStream) {
        // Returns null when the SD card is unavailable or the copy fails; a partly written file is
        // deleted. The caller still owns inputStream, which is not closed here.
        File file = null;
        OutputStream output = null;
        if (!Utils.isSDCardEnabled()) {
            LogUtil.e(TAG, "write2SDFromInput，SD卡不可用");
        } else {
            try {
                LogUtil.i(TAG, "Wrete2SD获得的参数:dir->" + dir + ",fileName->"
                        + fileName + ",inputStream" + inputStream.toString());
                createSDDir(dir);
                file = createSDFile(dir, fileName);
                output = new FileOutputStream(file);
                // Copies in 8192-byte chunks until read returns -1, then flushes before the stream
                // is closed in finally.
                byte[] buffer = new byte[8192];
                int temp;
                while ((temp = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, temp);
                }
                output.flush();
                LogUtil.d(TAG, "FileUtil->write2SD->写入SD卡完成");
            } catch (Exception e) {
                e.printStackTrace();
                // file is assigned only after createSDFile succeeds, so a failure in createSDDir
                // leaves nothing to delete; resetting it to null is what makes the method return
                // null on failure.
                if (file != null) {
                    file.delete();
                    file = null;
                }
            } finally {
                try {
                    // If the FileOutputStream was never opened, output is null and the exception
                    // from close is caught here.
                    output.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return file;
    }

    @SuppressWarnings("unused")
    private static void write2SDFromInputNoCache(String dir, String fileName,
            InputStream inputStream) {
        OutputStream output = null;
        if (!Utils.isSDCardEnabled()) {
            LogUtil.e(TAG, "write2SDFromInputNoCache，SD卡不可用");
        } else {
            try {
                LogUtil.i(TAG, "Wrete2SD获得的参数:dir->" + dir + ",fileName->"
                        + fileName + ",inputStream" + inputStream.toString());

                createSDDir(dir);
                File file = createSDFile(dir, fileName);
                output = new FileOutputStream(file);
                int data = inputStream.read();
                while (data != -1) {
                    output.write(data);
                    data = inputStream.read();
                }
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    output.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

    }

    /**
     * Saves b as PNG at APP_ROOT_PATH/images/fileName; Android ignores the quality argument for
     * PNG, and fileName is used as given, so the caller supplies the extension.
     */
    public static void writeBitmap2SD(String fileName, Bitmap b) {
        if (!Utils.isSDCardEnabled()) {
            LogUtil.e(TAG, "writeBitmap2SD，SD卡不可用");
        } else {
            LogUtil.i(TAG, "Wrete2SD获得的参数:dir->" + Const.IMAGES_DIRNAME
                    + ",fileName->" + fileName);
            OutputStream os = null;
            try {
                createSDDir(Const.IMAGES_DIRNAME);
                File file = createSDFile(Const.IMAGES_DIRNAME, fileName);
                os = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            } catch (Exception e) {
            } finally {
                try {
                    os.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    public static boolean isFileExist(String dir, String fileName)
            throws IOException {
        File file = null;
        // Only a null dir checks directly under APP_ROOT_PATH; unlike createSDFile, a blank dir is
        // joined with a separator as given.
        if (dir == null) {
            file = new File(Const.APP_ROOT_PATH + fileName);
        } else {
            file = new File(Const.APP_ROOT_PATH + dir + File.separator
                    + fileName);
        }
        boolean isExist = file.exists();
        return isExist;
    }

    private static File createSDFile(String dir, String fileName)
            throws IOException {
        File file = null;
        // A blank dir puts the file directly under APP_ROOT_PATH.
        if (StringUtil.isBlank(dir)) {
            file = new File(Const.APP_ROOT_PATH + fileName);
        } else {
            file = new File(
                    getFilePath(Const.APP_ROOT_PATH, dir, fileName));
            LogUtil.i(
                    TAG,
                    "MP3文件位置："
                            + getFilePath(Const.APP_ROOT_PATH, dir, fileName));
        }
        // createNewFile returns false when the file already exists, and the existing File is still
        // returned, so write2SDFromInput then overwrites its contents.
        boolean isCreatFile = file.createNewFile();
        LogUtil.i(TAG, "MP3文件是否创建成功" + isCreatFile);
        return file;
    }

    private static File createSDDir(String dir) throws IOException {
        File dirFile = new File(getDirPath(Const.APP_ROOT_PATH, dir));
        // mkdirs creates missing parents and returns false if the folder already exists; the
        // result is only logged, so an existing folder is accepted and a real failure shows up
        // when the file is created.
        boolean isCreateDir = dirFile.mkdirs();
        LogUtil.d(TAG, "目录是否新建成功" + isCreateDir);
        return dirFile;
    }

    public static boolean delFile(String id) {
        boolean result = false;
        // Targets APP_ROOT_PATH/mediaRes/<id>.mp3; returns false when that path is missing or is a
        // directory, otherwise the result of delete.
        File f = new File(getFilePath(Const.APP_ROOT_PATH,
                Const.APP_MEDIA_DIRNAME, id + ".mp3"));
        LogUtil.d(TAG, "delFile删除文件：" + f.toString());
        if (f.isFile()) {
            LogUtil.d(TAG, "isFile() 为  true");
            result = f.delete();
        }
        return result;
    }

    public static void delAllFile() {
        // 删除完里面所有内容
        delAllFile(Const.APP_ROOT_PATH);
    }

    /**
     * Keeps the folder at path itself: it deletes the files directly inside it, and empties and
     * then removes each subfolder.
     */
    private static void delAllFile(String path) {
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                // delFolder runs delAllFile on the same subfolder again, which now finds it empty,
                // before deleting the folder.
                delAllFile(path + File.separator + tempList[i]);
                delFolder(path + File.separator + tempList[i]);// 再删除空文件夹
            }
        }
        LogUtil.d(TAG, "FileUtil->删除成功");
    }

    public static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath); // 删除完里面所有内容
            File myFilePath = new File(folderPath);
            myFilePath.delete(); // 删除空文件夹
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the whole stream in memory and closes inStream when done, so the caller must not read
     * from it afterwards.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;
    }

    public static String readInputStreamToString(InputStream is) {
        if (is == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // Uses the platform default charset and does not close the reader or is.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            for (String line = br.readLine(); line != null; line = br
                    .readLine()) {
                // Line terminators are dropped, so "a\nb" becomes "ab"; on a read error the text
                // read so far is returned.
                sb.append(line);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.toString());
        }
        return sb.toString();
    }

}
