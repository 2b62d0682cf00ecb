package com.jalrarex.chufaba.task;

import android.text.TextUtils;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.logic.SyncHandler;
import com.jalrarex.chufaba.common.logic.handler.IdleTaskHandler;
import com.jalrarex.chufaba.common.logic.handler.PlanCoverTaskHandler;
import com.jalrarex.chufaba.common.logic.handler.PoiCommentSyncTaskHandler;
import com.jalrarex.chufaba.common.logic.handler.SilentTaskHandler;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.SyncTask;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.SyncTaskService;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the user's images in the background. Each task is a file in the user image folder,
 * stored in the sync_task table with the uuid of the object it belongs to and a type; when the
 * upload ends, the handler of that type (or the one given with the task) is told. Tasks run one at
 * a time, oldest attempts first; a task marked for Wi-Fi waits while only a mobile network is up.
 */
public class SyncTaskManager {
    private static final String TAG = "SyncTaskManager";
    /**
     * The images are posted here, as multipart field "file" under their own file name; they are
     * then served at ApiUrls.imageHost + file name.
     */
    private static final String UPLOAD_PATH = "/images.json";

    private static SyncTaskManager instance;

    private final SyncTaskService syncTaskService = new SyncTaskService();
    private final Map<Integer, SyncHandler> typeHandlers = new HashMap<>();
    private final Map<String, SyncHandler> taskHandlers = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean running = false;
    private boolean pendingRun = false;
    private volatile boolean stopped = false;

    public static synchronized SyncTaskManager getInstance() {
        if (instance == null) {
            instance = new SyncTaskManager();
        }
        return instance;
    }

    private SyncTaskManager() {
        register(new IdleTaskHandler());
        register(new SilentTaskHandler());
        register(new PoiCommentSyncTaskHandler());
        register(new PlanCoverTaskHandler());
    }

    private void register(SyncHandler handler) {
        typeHandlers.put(handler.getTaskType(), handler);
    }

    /**
     * Queues the upload of fileName (a file of the user image folder) for the object ownerUuid.
     */
    public void addTask(int type, String ownerUuid, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        SyncTask task = new SyncTask(fileName);
        task.type = type;
        task.ownerUuid = ownerUuid;
        syncTaskService.createOrUpdate(task);
        start();
    }

    /**
     * Queues the upload and tells the given handler, instead of the one of the task's type, how it
     * ended.
     */
    public void addTaskWithHandler(SyncHandler handler, String ownerUuid, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        synchronized (taskHandlers) {
            taskHandlers.put(fileName, handler);
        }
        addTask(handler.getTaskType(), ownerUuid, fileName);
    }

    /**
     * Drops the task of this file; an upload already under way still ends, unreported.
     */
    public void cancelTask(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        synchronized (taskHandlers) {
            taskHandlers.remove(fileName);
        }
        syncTaskService.deleteByUuidName(fileName);
    }

    public void cancelTask(List<String> fileNames) {
        cancelTasks(fileNames);
    }

    public void cancelTasks(List<String> fileNames) {
        if (fileNames != null) {
            for (String fileName : fileNames) {
                cancelTask(fileName);
            }
        }
    }

    /**
     * Lets the tasks of this object upload over a mobile network too, and starts them.
     */
    public void allowMobileSync(String ownerUuid) {
        for (SyncTask task : syncTaskService.getAll()) {
            if (ownerUuid != null && ownerUuid.equals(task.ownerUuid) && task.onlyWifi) {
                task.onlyWifi = false;
                syncTaskService.update(task);
            }
        }
        start();
    }

    /**
     * No new run starts after this; a run under way ends with its current task.
     */
    public void stopWhenIdle() {
        stopped = true;
    }

    /**
     * Runs the queued tasks on the worker thread; a call during a run makes one more run follow.
     */
    public synchronized void start() {
        stopped = false;
        if (running) {
            pendingRun = true;
            return;
        }
        running = true;
        pendingRun = false;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    runTasks();
                    synchronized (SyncTaskManager.this) {
                        if (!pendingRun || stopped) {
                            running = false;
                            return;
                        }
                        pendingRun = false;
                    }
                }
            }
        });
    }

    private void runTasks() {
        List<SyncTask> tasks = syncTaskService.getInitStateTaskOrderByAttempts();
        for (SyncTask task : tasks) {
            if (stopped || !NetworkUtils.isNetworkConnected()) {
                return;
            }
            if (task.onlyWifi && !NetworkUtils.isWifiConnected()) {
                continue;
            }
            runTask(task);
        }
    }

    private void runTask(SyncTask task) {
        task.status = SyncTask.Status.PROCESSING.value();
        syncTaskService.update(task);

        boolean success = upload(task.uuidName);

        SyncHandler handler;
        synchronized (taskHandlers) {
            handler = taskHandlers.remove(task.uuidName);
        }
        if (handler == null) {
            handler = typeHandlers.get(task.type);
        }
        // A task cancelled during the upload is gone from the table and is not reported.
        boolean cancelled = syncTaskService.getByFilename(task.uuidName) == null;
        if (success) {
            syncTaskService.deleteByUuidName(task.uuidName);
        } else if (!cancelled) {
            task.status = SyncTask.Status.INIT.value();
            task.attempts++;
            syncTaskService.update(task);
        }
        if (handler != null && !cancelled) {
            if (success) {
                handler.onTaskSuccess(task.ownerUuid, task.uuidName);
            } else {
                handler.onTaskFailure(task.ownerUuid, task.uuidName);
            }
            handler.onTaskFinished(task.ownerUuid, task.uuidName);
        }
    }

    /**
     * Posts the file as multipart form data; true when the server answers 2xx.
     */
    private boolean upload(String fileName) {
        File file = new File(ImageUtils.UserImage.getUserImageDir() + fileName);
        if (!file.exists()) {
            LogUtils.warn(TAG, "missing file: " + file);
            return false;
        }
        String boundary = "----" + UUID.randomUUID().toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ApiUrls.apiHost + UPLOAD_PATH).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            User user = ChufabaApplication.getCurrentUser();
            if (user != null && user.auth_token != null) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"auth_token\"\r\n\r\n"
                        + user.auth_token + "\r\n").getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            LogUtils.debug(TAG, "upload " + fileName + ": " + code);
            return code >= 200 && code < 300;
        } catch (IOException e) {
            LogUtils.warn(TAG, "upload " + fileName + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
