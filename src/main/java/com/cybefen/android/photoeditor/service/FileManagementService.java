/*
 * Copies an image picked by URI into a private work folder, checks that it decodes as an image,
 * and later copies the work file's reduced version into a shared folder and registers it with the
 * media scanner. Clients bind to the service and call these methods on the instance the binder
 * returns. The work folder is emptied in onCreate and onDestroy, so work files last only as long
 * as the service. File numbers come from the largest of a number stored in preferences and the
 * highest numbers already used in the publish and work folders, so two calls to createWorkFile
 * never get the same number.
 */
package com.cybefen.android.photoeditor.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.cybefen.android.photoeditor.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManagementService extends Service {

    /**
     * Used as the SharedPreferences file name, which holds the "nextFileNumber" counter.
     */
    private static final String PREFS_NAME = "MapleFrameStudio";

    /**
     * Holds two files with the same number. createWorkFile writes only original, while publishFile
     * reads only reduced, so reduced must be written by other code before the work file is
     * published.
     */
    public class WorkFile {
        public File original;

        public File reduced;
    }

    /**
     * サービスのBinder
     */
    public class FileManagementServiceBinder extends Binder {
        /**
         * ファイル管理サービスインスタンスを返します。<br>
         *
         * @return ファイル管理サービスインスタンス
         */
        public FileManagementService getService() {
            return FileManagementService.this;
        }
    }

    /**
     * ファイル管理サービスを初期化します。<br>
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug("FileManagementService#onCreate");
        // Clearing on start removes work files left over from an earlier run of the service.
        clearWork();
    }

    /**
     * サービスの終了処理。<br>
     * 以下の処理を呼び出します。<br>
     * <ul>
     * <li>{@link #clearWork()}</li>
     * </ul>
     *
     */
    @Override
    public void onDestroy() {
        Log.debug("FileManagementService#onDestroy");
        clearWork();
        super.onDestroy();
    }

    /**
     * サービスが利用者と接続した場合にBinderを返します。<br>
     *
     * @param intent サービスを起動するインテント
     * @return Binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.debug("FileManagementService#onBind");
        return new FileManagementServiceBinder();
    }

    /**
     * サービスが利用者から再接続された場合の処理。<br>
     * スーパークラスの {@link android.app.Service#onRebind(Intent)} を呼び出します。
     *
     */
    @Override
    public void onRebind(Intent intent) {
        Log.debug("FileManagementService#onRebind");
        super.onRebind(intent);
    }

    /**
     * サービスが利用者から切断された場合の処理。<br>
     * スーパークラスの {@link android.app.Service#onUnbind(Intent)} を呼び出します。
     *
     * @param intent サービスを起動するインテント
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.debug("FileManagementService#onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * ワークファイルを作成します。<br>
     * ワークファイルのファイル名を付け、ワークファイルのフォルダにデータをコピーします。<br>
     * ワークファイルの作成に失敗した場合はnullを返します。<br>
     *
     * @param src コピー元のURI
     *
     * @return ワークファイル
     */
    public WorkFile createWorkFile(final Uri src) {
        // The number is taken, and the stored counter moved on, before the copy. A call that later
        // returns null still uses up its number.
        int number = getNextFileNumber();
        File workDir = getWorkDir();
        WorkFile workFile = new WorkFile();
        // For number 7 this gives TPE00007-original.jpg and TPE00007.jpg in the work folder.
        workFile.original = new File(workDir, String.format("TPE%05d-original.jpg", number));
        workFile.reduced = new File(workDir, String.format("TPE%05d.jpg", number));
        InputStream in = null;
        FileOutputStream out = null;
        try {
            final byte[] buff = new byte[1024];
            int readLen;
            in = getContentResolver().openInputStream(src);
            out = new FileOutputStream(workFile.original);
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((readLen = in.read(buff)) > 0) {
                out.write(buff, 0, readLen);
            }
        } catch (IOException ex) {
            // openInputStream failing to find the content also lands here, as
            // FileNotFoundException is an IOException. A partly written original stays in the work
            // folder until deleteWorkFile or clearWork removes it.
            Log.error(src.toString());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                    // do nothing.
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                    // do nothing.
                }
            }
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header and allocates no pixels. A null outMimeType
        // means the copied bytes did not decode as an image, so null is returned and the copied
        // file is left in place.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(workFile.original.getAbsolutePath(), opt);
        if (opt.outMimeType == null) {
            return null;
        }
        return workFile;
    }

    /**
     * ワークファイル公開します。<br>
     * 公開先フォルダは外部ストレージ直下の「MapleFrameStudio」フォルダです。<br>
     * 指定したワークファイルを公開先フォルダに公開します。既に同名のファイルが存在する場合は上書きされます。<br>
     *
     * @param workFile 公開するワークファイル
     * @param dest 公開先ファイル名
     *
     * @return 公開後のファイル
     *
     * @throws IOException IOエラー
     */
    public File publishFile(final WorkFile workFile, File dest) throws IOException {
        // With no destination, the file goes to the publish folder under the reduced file's name,
        // for example MapleFrameStudio/TPE00007.jpg, replacing any file already there.
        File file = dest;
        if (file == null) {
            file = new File(getPublishDir(), workFile.reduced.getName());
        }
        final byte[] buff = new byte[1024];
        int readLen;
        FileInputStream in = null;
        FileOutputStream out = null;
        // Unlike createWorkFile, an IOException here reaches the caller, and a partly written
        // destination stays. The finally block still closes both streams.
        try {
            in = new FileInputStream(workFile.reduced);
            out = new FileOutputStream(file);
            while ((readLen = in.read(buff)) > 0) {
                out.write(buff, 0, readLen);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                    // do nothing.
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                    // do nothing.
                }
            }
        }
        // The MIME type is always image/jpeg, and no callback is passed, so the scan completes
        // without notifying this code.
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{file.getAbsolutePath()},
                new String[]{"image/jpeg"},
                null);
        return file;
    }

    /**
     * ワークファイルを削除します。<br>
     *
     * @param workFile 削除対象のワークファイル
     */
    public void deleteWorkFile(final WorkFile workFile) {
        // Accepts null and also WorkFile objects whose fields are null or whose files are already
        // gone.
        if (workFile == null) {
            return;
        }
        if (workFile.original != null && workFile.original.exists()) {
            workFile.original.delete();
        }
        if (workFile.reduced != null && workFile.reduced.exists()) {
            workFile.reduced.delete();
        }
    }

    /**
     * 作業フォルダのファイルを全削除します。<br>
     *
     */
    private void clearWork() {
        // getWorkDir recreates the folder and its .nomedia file first, and then the loop deletes
        // .nomedia as well. It is created again on the next getWorkDir call. Only direct entries
        // are deleted, and a non-empty subfolder would fail to delete.
        File workDir = getWorkDir();
        File[] list = workDir.listFiles();
        if (list == null) {
            return;
        }
        for (File file : list) {
            file.delete();
        }
    }

    /**
     * 次に使用するファイル番号を取得します。<br>
     * コンフィグから前回保存されたファイル番号を取得し、加えて公開フォルダ、作業フォルダから取得したファイル番号を参照し、それらの最大値を次のファイル番号とします。<br>
     * 次回保存されたファイル番号はファイル番号に１加えたものです。<br>
     * コンフィグファイルには次回の保存ファイル番号が保存されます。<br>
     *
     * @return ファイル番号
     */
    private int getNextFileNumber() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int confNo = prefs.getInt("nextFileNumber", 1);
        int pubNo = getNextFileNumber(getPublishDir());
        int workNo = getNextFileNumber(getWorkDir());
        // For example, a stored counter of 4, a published TPE00007.jpg (giving 8) and an empty
        // work folder (giving 1) give 8, and 9 is stored for the next call.
        int no = 1;
        no = Math.max(no, confNo);
        no = Math.max(no, pubNo);
        no = Math.max(no, workNo);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("nextFileNumber", no + 1);
        // commit writes synchronously, so the new counter is saved before the number is used.
        ed.commit();
        return no;
    }

    /**
     * 指定したフォルダに存在するファイル名からファイル番号の最大値＋１を返します。<br>
     * 次に使用するファイル名のファイル番号を取得するのに用いるので、指定したフォルダが存在しない場合などは１を返します。<br>
     *
     * @param dir 調べるフォルダ
     *
     * @return フォルダのファイル番号の最大値＋１
     */
    private int getNextFileNumber(final File dir) {
        int no = 1;
        // find() matches anywhere in the name, and '.' matches any character. Names like
        // TPE00007-original.jpg do not match, because "jpg" must follow the digits after exactly
        // one character. Only reduced names are counted.
        final Pattern ptn = Pattern.compile("TPE([0-9]{5}).jpg");
        File[] list = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (ptn.matcher(filename).find()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (list != null && list.length > 0) {
            // Sorting names in descending order puts the highest number at list[0]. For plain
            // TPEnnnnn.jpg names, string order equals numeric order, because the number always has
            // five digits.
            Arrays.sort(list, new Comparator<File>() {
                /**
                 * ファイル名の逆順で並べ替えを行う。<br>
                 *
                 * @param x ファイル
                 * @param y ファイル
                 *
                 * @return 比較結果
                 */
                @Override
                public int compare(File x, File y) {
                    return y.getName().compareTo(x.getName());
                }
            });
            final Matcher m = ptn.matcher(list[0].getName());
            // The name was accepted by the same pattern in the filter, so find() matches again and
            // group(1) is set.
            m.find();
            // For example, a highest name of TPE00041.jpg gives 42.
            no = Integer.parseInt(m.group(1)) + 1;
        }
        return no;
    }

    /**
     * 作業用フォルダのフォルダオブジェクトを取得します。<br>
     * 作業用フォルダが存在しない場合は作成します。<br>
     *
     * @return 作業用フォルダのフォルダオブジェクト
     */
    private File getWorkDir() {
        // The folder lies in the app's external files directory. The .nomedia file keeps the media
        // scanner from indexing work files. A failure to create it is ignored.
        File workDir = new File(getExternalFilesDir(null), ".work");
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        File nomediaFile = new File(workDir, ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException ex) {
                // do nothing.
            }
        }
        return workDir;
    }

    /**
     * 公開用フォルダのフォルダオブジェクトを取得します。<br>
     * 公開用フォルダが存在しない場合は作成します。<br>
     *
     * @return 公開用フォルダのフォルダオブジェクト
     */
    private File getPublishDir() {
        // The folder lies at the root of external storage, so published files are visible to other
        // apps. The result of mkdirs is not checked, so a failure shows up later when the file is
        // written.
        File picDir = new File(Environment.getExternalStorageDirectory(), "MapleFrameStudio");
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
        return picDir;
    }

}
