/*
 * Loads one page of notifications for the current user, mixing a local DbHelper cache with
 * NotificationApi. load compares sinceId with the cached max and min ids to pick a path: the
 * newest page when sinceId is 0 and the cache has rows, an older page when sinceId is positive, or
 * a first fetch when the cache is empty. Server replies are written to the cache with
 * createOrUpdate before the list reaches the callback, and non-official items are re-tagged with
 * the main account id first. The static loading flag, shared by every instance, gates entry to
 * load; the callback field is replaced on each call, so replies go to whichever callback was
 * passed last.
 */
package com.jalrarex.chufaba.task;

import android.content.Context;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.NotificationApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Notification;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.enumType.NotificationType;
import com.jalrarex.chufaba.util.NetworkUtils;

import java.util.List;

public class NotificationLoader {

    /**
     * Page length for cache reads, and the cap on how many cached rows can top up a short server
     * reply.
     */
    private static int PAGE_SIZE = 20;

    private DbHelper<Notification> notificationRepo = new DbHelper<>();

    public User user;
    /**
     * Static, so while it is set, a load on any instance skips its work on every other instance
     * too.
     */
    public static boolean loading = false;
    private NotificationCallback callback;
    private Context context;

    public NotificationLoader(Context context, User user) {
        this.user = user;
        this.context = context;
    }

    public interface NotificationCallback {
        void onResult(List<Notification> result);
    }

    public void load(final int sinceId, NotificationCallback callback) {

        this.callback = callback;

        if (!loading) {
            loading = true;
            // Both bounds use the same user_id filter as every cache query here; a max of 0 or
            // less is treated below as an empty cache.
            final int currentMaxId = notificationRepo.queryMaxID(Notification.class, "user_id", getQueryArgs());
            final int currentMinId = notificationRepo.queryMinID(Notification.class, "user_id", getQueryArgs());

            // Newest page: offline, the first PAGE_SIZE cached rows ordered by id are returned at
            // once; online, the server is asked with the cached max id.
            if (currentMaxId > 0 && sinceId == 0) {
                if (!NetworkUtils.isNetworkConnected()) {
                    List<Notification> result = notificationRepo.queryForAllIn(Notification.class, "user_id", getQueryArgs(), "id", false, Long.valueOf(PAGE_SIZE));
                    if (this.callback != null) {
                        this.callback.onResult(result);
                    }
                    loading = false;
                } else {
                    NotificationApi.getNotifications(ChufabaApplication.getContext(), 0, currentMaxId, getAuthToken(),
                            new ResultCallback() {
                                @Override
                                public void onSuccess(int requestId, Object result) {
                                    handleList(requestId, (List<Notification>) result);
                                }

                                @Override
                                public void onFailure(int requestId, Throwable error) {
                                    // On a network failure this path still answers from the cache,
                                    // unlike the other two server paths, which hand the callback
                                    // null.
                                    List<Notification> result = notificationRepo.queryForAllIn(Notification.class, "user_id", getQueryArgs(), "id", false, Long.valueOf(PAGE_SIZE));
                                    if (NotificationLoader.this.callback != null) {
                                        NotificationLoader.this.callback.onResult(result);
                                    }
                                    loading = false;

                                }

                                public void handleList(int requestId, List<Notification> result) {

                                    if (result != null && result.size() > 0) {
                                        for (Notification notification : result) {
                                            if (notification.category != NotificationType.OFFICIAL.value()) {
                                                // Non-official notifications are stored under the
                                                // main account id so that the user_id filter from
                                                // getQueryArgs matches them later; official ones
                                                // keep the user_id the server sent.
                                                notification.user_id = getMainAccountId();
                                            }
                                            notificationRepo.createOrUpdate(notification);
                                        }
                                        // A reply shorter than 10 is topped up from the cache with
                                        // rows below the last returned id. Example: 4 items ending
                                        // at id 120 add up to 16 cached rows under 120, so the
                                        // page reaches PAGE_SIZE at most.
                                        if (result.size() < 10) {
                                            int minId = result.get(result.size() - 1).id;
                                            List<Notification> followResult = notificationRepo.queryForAllBelowId(Notification.class, "user_id", getQueryArgs(), minId, "id", false, (long) (PAGE_SIZE - result.size()));
                                            if (followResult.size() > 0) {
                                                result.addAll(followResult);

                                            }
                                        }
                                        if (NotificationLoader.this.callback != null) {
                                            NotificationLoader.this.callback.onResult(result);
                                        }
                                    } else {
                                        // An empty or null reply falls back to the cached first
                                        // page.
                                        List<Notification> followResult = notificationRepo.queryForAllIn(Notification.class, "user_id", getQueryArgs(), "id", false, Long.valueOf(PAGE_SIZE));
                                        if (NotificationLoader.this.callback != null) {
                                            NotificationLoader.this.callback.onResult(followResult);
                                        }

                                    }
                                    loading = false;

                                }
                            });
                }
            } else if (currentMinId > 0 && sinceId > 0) {
                if (currentMinId < sinceId) {
                    List<Notification> result = notificationRepo.queryForAllBelowId(Notification.class, "user_id", getQueryArgs(), sinceId, "id", false, (long) PAGE_SIZE);
                    if (this.callback != null) {
                        this.callback.onResult(result);
                    }
                } else if (currentMinId == sinceId) {
                    NotificationApi.getNotifications(ChufabaApplication.getContext(), sinceId, 0, getAuthToken(), new ResultCallback() {
                        @Override
                        public void onSuccess(int requestId, Object result) {
                            handleList(requestId, (List<Notification>) result);
                        }

                        @Override
                        public void onFailure(int requestId, Throwable error) {
                            if (NotificationLoader.this.callback != null) {
                                NotificationLoader.this.callback.onResult(null);
                            }
                            loading = false;
                        }

                        public void handleList(int requestId, List<Notification> result) {
                            if (result != null && result.size() > 0) {
                                for (Notification notification : result) {
                                    if (notification.category != NotificationType.OFFICIAL.value()) {
                                        notification.user_id = getMainAccountId();
                                    }
                                    notificationRepo.createOrUpdate(notification);
                                }
                            }
                            if (NotificationLoader.this.callback != null) {
                                NotificationLoader.this.callback.onResult(result);
                            }
                            loading = false;
                        }
                    });
                }
                loading = false;


            } else if (currentMaxId <= 0) {

                // Empty cache: fetch with both ids 0; the reply is cached and passed on as it is,
                // and a failure hands the callback null.
                NotificationApi.getNotifications(ChufabaApplication.getContext(), 0, 0, getAuthToken(), new ResultCallback() {
                    @Override
                    public void onSuccess(int requestId, Object result) {
                        handleList(requestId, (List<Notification>) result);
                    }

                    @Override
                    public void onFailure(int requestId, Throwable error) {
                        if (NotificationLoader.this.callback != null) {
                            NotificationLoader.this.callback.onResult(null);
                        }
                        loading = false;
                    }

                    public void handleList(int requestId, List<Notification> result) {
                        if (result != null && result.size() > 0) {
                            for (Notification notification : result) {
                                if (notification.category != NotificationType.OFFICIAL.value()) {
                                    notification.user_id = getMainAccountId();
                                }
                                notificationRepo.createOrUpdate(notification);
                            }
                        }
                        if (NotificationLoader.this.callback != null) {
                            NotificationLoader.this.callback.onResult(result);
                        }
                        loading = false;
                    }

                });
            }
            loading = false;
        }
    }

    private String getAuthToken() {
        // Null without a user, so requests then go out with no token.
        return user != null ? user.auth_token : null;
    }


    private int getMainAccountId() {
        // 0 without a user, which is then written as the user_id of non-official notifications.
        return user != null ? user.main_account : 0;
    }

    private Object[] getQueryArgs() {
        // Arguments for the user_id filter: 0 plus the main account id, or only 0 when there is no
        // user, so rows stored under either id are matched.
        return user != null ? new Object[]{0, user.main_account} : new Object[]{0};
    }


}
