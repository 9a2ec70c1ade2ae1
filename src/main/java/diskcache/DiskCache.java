/*
 * Keeps Serializable objects in an in-memory map of soft references and mirrors them to files,
 * writing on one background thread and reading on another. A save stores the object in memory at
 * once and queues the disk write. A load answers from memory on the caller's thread while the soft
 * reference still holds. Otherwise it queues a file read, and the result is delivered to the
 * callback on the main thread, or null if the file is missing or the read fails. The cache-dir
 * methods resolve a bare file name against the directory given to setCacheDir, so setCacheDir must
 * run before them; the path methods take a full path.
 */
package diskcache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.mellatec.common.lib.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 磁盘缓存，支持对 Object 度的存储与读取，Object 对象（或其父类）必须实现了 Serializable 接口
 * 支持存储到缓存目录或指定路径
 * <br/>每次调用 {@link DiskCache#saveToPath(String path, Object obj)} 都会调用内存缓存
 * <br/>每次调用时会自动判断内存中是否存在该缓存，如果没有，会尝试从磁盘中读取
 */
public class DiskCache {

    /**
     * Created lazily by getInstance; volatile so another thread never sees a reference to a partly
     * constructed object.
     */
    private static volatile DiskCache instance;

    // 缓存文件目录
    private File cacheDir;

    /**
     * Both handlers are created on first use and post to the loopers of the threads started in the
     * constructor.
     */
    private Handler saveHandler;
    private Handler loadHandler;

    /**
     * Keys are the strings exactly as passed in, not resolved paths, so one file saved by full
     * path and loaded by bare name sits under two keys. Saves, the caller's loads and the load
     * thread all touch this map, so every access synchronizes on the map itself.
     */
    private HashMap<String, SoftReference<Object>> memoryCache = new HashMap<String, SoftReference<Object>>();

    /**
     * Each thread runs its queued tasks one at a time in post order, so two saves of the same key
     * reach disk in call order and the last one wins.
     */
    private HandlerThread saveThread = new HandlerThread("save_thread");
    private HandlerThread loadThread = new HandlerThread("load_thread");

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private DiskCache() {
        saveThread.start();
        loadThread.start();
    }

    public static DiskCache getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed the first check from each building one.
        if(instance == null) {
            synchronized (DiskCache.class) {
                if(instance == null) {
                    instance = new DiskCache();
                }
            }
        }
        return instance;
    }

    public void setCacheDir(String filePath) {
        // If FileUtils.getDirectory yields null, a placeholder File is used so that cacheDir is
        // never left null after this call.
        cacheDir = FileUtils.getDirectory(filePath);
        if (cacheDir == null) {
            cacheDir = new File("");
        }
    }

    private String getFilePath(String fileName){
        // Dereferences cacheDir, so it throws NullPointerException if setCacheDir was never
        // called; a directory /data/cache and name user.obj give /data/cache/user.obj.
        return cacheDir.getAbsolutePath()+File.separator+fileName;
    }

    /**
     * 保存到文件
     */
    public void saveToPath(final String filePath, final Object obj) {
        // A null or empty path is ignored: nothing is cached and nothing is written.
        if(!TextUtils.isEmpty(filePath)) {
            // The memory entry is set before the write is queued, so a load issued right after
            // this call is answered from memory even though the file may not exist yet.
            synchronized (memoryCache) {
                // 内存缓存
                memoryCache.put(filePath, new SoftReference<Object>(obj));
                if (saveHandler == null) {
                    saveHandler = new Handler(saveThread.getLooper());
                }
                saveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ObjectOutputStream out = null;
                        FileOutputStream fos = null;
                        try {
                            File cacheFile = new File(filePath);
                            // The old file is deleted and recreated rather than truncated in
                            // place; mkdirs creates any missing parent directories.
                            if (cacheFile.exists()) {
                                cacheFile.delete();
                            }
                            cacheFile.getParentFile().mkdirs();
                            cacheFile.createNewFile();
                            fos = new FileOutputStream(cacheFile);
                            out = new ObjectOutputStream(fos);
                            out.writeObject(obj);
                            cacheFile.setLastModified(System.currentTimeMillis());

                        } catch (Exception e) {
                            // Write failures are only printed; the memory entry set above stays,
                            // so loads keep returning the object until its soft reference is
                            // cleared.
                            e.printStackTrace();
                        } finally {
                            try {
                                fos.close();
                                out.close();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 从文件中读取
     */
    public <D> void loadFromPath(final String filePath, final LoadCallback<D> callback) {
        // Required up front because every outcome, including a missing file, ends by calling it.
        if (callback == null)
            throw new IllegalArgumentException("cacheCallback should not be null");

        SoftReference<Object> sr;
        synchronized (memoryCache) {
            sr = memoryCache.get(filePath);
        }
        Object cached = sr != null ? sr.get() : null;
        if (cached != null) {
            try {
                // If the referent was collected, get() yields null and the disk read runs instead.
                // The cast is unchecked, so a ClassCastException here can
                // only come from inside onLoaded. It is printed and the disk read runs.
                callback.onLoaded((D) cached);
                // A memory hit calls back synchronously on the caller's thread, unlike the disk
                // path, which calls back later on the main thread.
                return; // 从缓存中取出了数据
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        // 内存缓存中没有取得，从后台读取数据
        if (loadHandler == null) {
            loadHandler = new Handler(loadThread.getLooper());
        }
        loadHandler.post(new Runnable() {
            @Override
            public void run() {
                final File cacheFile = new File(filePath);
                if (cacheFile.exists()) {
                    FileInputStream fis = null;
                    ObjectInputStream oin = null;
                    try {
                        fis = new FileInputStream(cacheFile);
                        oin = new ObjectInputStream(fis);
                        final Object obj = oin.readObject();
                        synchronized (memoryCache) {
                            // Later loads of this key are then served from memory until the
                            // garbage collector clears the soft reference.
                            memoryCache.put(filePath, new SoftReference<Object>(obj));
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded((D) obj);
                            }
                        });

                        // Skips the null callback below; the finally block still closes the
                        // streams first.
                        return;

                    } catch (Exception e) {
                        // An IO or deserialization failure is only printed and falls through to
                        // the null callback, the same as a missing file.
                        e.printStackTrace();
                    } finally {
                        try {
                            fis.close();
                            oin.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // 获取不到缓存，返回 null
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback cannot tell a missing file, a failed read or a stored null
                        // apart, because all three arrive as null.
                        callback.onLoaded(null);
                    }
                });
            }
        });
    }

    /**
     * Works like saveToPath, but the file lives under cacheDir and no parent directories are
     * created, so the cache directory must already exist for the write to succeed.
     */
    public void saveToCacheDir(final String fileName,final Object obj){
        if(!TextUtils.isEmpty(fileName)) {
            synchronized (memoryCache) {
                // 内存缓存
                memoryCache.put(fileName, new SoftReference<Object>(obj));
                if (saveHandler == null) {
                    saveHandler = new Handler(saveThread.getLooper());
                }
                saveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ObjectOutputStream out = null;
                        FileOutputStream fos = null;
                        try {
                            File cacheFile = new File(getFilePath(fileName));
                            if (cacheFile.exists()) {
                                cacheFile.delete();
                            }
                            cacheFile.createNewFile();
                            fos = new FileOutputStream(cacheFile);
                            out = new ObjectOutputStream(fos);
                            out.writeObject(obj);
                            cacheFile.setLastModified(System.currentTimeMillis());

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                fos.close();
                                out.close();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Works like loadFromPath, but getFilePath runs on the load thread, so the read uses whatever
     * cacheDir holds when the task runs.
     */
    public <D> void loadFromCacheDir(final String fileName,final LoadCallback<D> callback){
        if (callback == null)
            throw new IllegalArgumentException("cacheCallback should not be null");

        SoftReference<Object> sr;
        synchronized (memoryCache) {
            sr = memoryCache.get(fileName);
        }
        Object cached = sr != null ? sr.get() : null;
        if (cached != null) {
            try {
                callback.onLoaded((D) cached);
                return; // 从缓存中取出了数据
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        // 内存缓存中没有取得，从后台读取数据
        if (loadHandler == null) {
            loadHandler = new Handler(loadThread.getLooper());
        }
        loadHandler.post(new Runnable() {
            @Override
            public void run() {
                final File cacheFile = new File(getFilePath(fileName));
                if (cacheFile.exists()) {
                    FileInputStream fis = null;
                    ObjectInputStream oin = null;
                    try {
                        fis = new FileInputStream(cacheFile);
                        oin = new ObjectInputStream(fis);
                        final Object obj = oin.readObject();
                        synchronized (memoryCache) {
                            memoryCache.put(fileName, new SoftReference<Object>(obj));
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded((D) obj);
                            }
                        });

                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fis.close();
                            oin.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // 获取不到缓存，返回 null
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(null);
                    }
                });
            }
        });
    }


    /**
     * Gets the loaded object or null. It runs on the caller's thread for a memory hit and on the
     * main thread otherwise.
     */
    public interface LoadCallback<D> {
        void onLoaded(D obj);
    }
}
