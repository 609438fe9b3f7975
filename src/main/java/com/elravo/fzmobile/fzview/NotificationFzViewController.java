/*
 * Queues notification URIs and shows them one at a time in a web view that slides down from above
 * the top edge. A background animator thread takes each URI, waits for a permit from
 * allowedSemaphore, and starts the page load on the UI thread. On a successful load a helper
 * thread moves showPercent from 0 to 1 over 300 ms, holds for 3 s, then moves it back, and the
 * latch keeps the animator from starting the next notification until that finishes or the load
 * fails. layout() turns showPercent into a top margin, and detachedFromWindow() clears alive and
 * interrupts the animator so both threads stop.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.webview.JSWebOnLoadCallback;
import com.elravo.fzmobile.webview.JSWebOnLoadCallbackSuccess;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Controller for notification FzView
 */
class NotificationFzViewController extends BaseFzViewController implements JSWebViewListener {
    /**
     * Height in density-independent units, multiplied by the display density in layout().
     */
    private static final float NOTIFICATION_HEIGHT_DPI = 50;
    private static final long NOTIFICATION_VISIBILITY_TIME_MSEC = 3000;
    private static final long NOTIFICATION_HIDE_TIME_MSEC = 300;
    private static final long NOTIFICATION_SHOW_TIME_MSEC = 300;

    public static final String WELCOME_PATH = "/notifications/welcome";

    /**
     * Read by the animator and presenting threads and cleared by detachedFromWindow(); once false,
     * an interrupt ends the animator and the animation loops throw.
     */
    private volatile boolean alive = true;
    /**
     * Starts with no permits, so queued notifications wait until setNotificationsAllowed(true) is
     * called.
     */
    private final Semaphore allowedSemaphore = new Semaphore(0);

    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    final URI uri = notifications.take();
                    // Blocks while notifications are disallowed, and each notification shown
                    // consumes one permit.
                    allowedSemaphore.acquire();
                    final CountDownLatch latch = new CountDownLatch(1);
                    loadUrlToWebView(uri, new JSWebOnLoadCallbackSuccess() {
                        @Override
                        public void onLoadSuccess() {
                            // Show, hold and hide take about 300 + 3000 + 300 = 3600 ms, so they
                            // run on their own thread rather than inside the load callback.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        presentNotification();
                                        Thread.sleep(NOTIFICATION_VISIBILITY_TIME_MSEC);
                                        hideNotification();
                                    } catch (InterruptedException ignored) {
                                    } finally {
                                        latch.countDown();
                                    }
                                }
                            }.start();
                        }

                        @Override
                        public void onLoadFailure() {
                            latch.countDown();
                        }
                    });
                    // Keeps notifications from overlapping: the next take() happens only after
                    // this one is hidden or its load failed.
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupt while still alive is swallowed and the loop goes on; only after
                    // detachedFromWindow() does the thread exit.
                    if (!alive) {
                        return;
                    }
                }
            }
        }
    };

    private LinkedBlockingQueue<URI> notifications = new LinkedBlockingQueue<URI>();
    /**
     * 0 means fully hidden and 1 fully shown; the presenting thread writes it and layout() reads
     * it on the UI thread.
     */
    private volatile float showPercent = 0;
    private final Thread animatorThread;

    public NotificationFzViewController(FzView fzView) {
        super(fzView);

        animatorThread = new Thread(animator);
        animatorThread.start();
    }

    public void addNotificationToQueue(URI uri) {
        notifications.offer(uri);
    }

    public boolean getNotificationsAllowed() {
        // Returns true only if a permit could be taken, and that permit is consumed.
        return allowedSemaphore.tryAcquire();
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewNotification();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unhandled by this view.
        return false;
    }

    @Override
    public void onErrorOccured(JSWebView jsWebView, String url, int errorCode) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the failed page with an empty HTML document, on the UI thread.
                getWebView().loadData("<html><body></body></html>", "text/html", "utf-8");
            }
        });
    }

    @Override
    public void onPageFinished(JSWebView webview, String url) {
    }

    @Override
    public void onPageStarted(JSWebView webview, String url, Bitmap favicon) {
    }

    public void setNotificationsAllowed(boolean flag) {
        // Draining first keeps release(Integer.MAX_VALUE) from exceeding the maximum permit count
        // when it is called twice in a row, which would make Semaphore throw.
        if (flag) {
            allowedSemaphore.drainPermits();
            allowedSemaphore.release(Integer.MAX_VALUE);
        } else {
            allowedSemaphore.drainPermits();
        }
    }

    void layout() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float scale = metrics.density;
        float w = getFzView().getWidth();
        float h = NOTIFICATION_HEIGHT_DPI * scale;
        // Example at density 2: h = 100 px, so showPercent 0 gives top -101 (off screen), 0.5
        // gives -51 and 1 gives -1.
        float top = -h * (1 - showPercent) - 1;

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)w, (int)h);
        layoutParams.setMargins(0, (int)top, 0, 0);
        getWebView().setLayoutParams(layoutParams);
    }

    void detachedFromWindow() {
        alive = false;
        animatorThread.interrupt();
    }

    private void hideNotification() throws InterruptedException {
        long startTime = System.currentTimeMillis();
        long currentTime = startTime;
        long finishTime = startTime + NOTIFICATION_HIDE_TIME_MSEC;

        while (currentTime < finishTime) {
            SystemHelper.sleep(20);
            // Steps of about 20 ms make roughly 15 frames over 300 ms, the last one at finishTime,
            // fully hidden. showPercent is volatile, so the UI-thread layout sees each new value.
            currentTime = Math.min(System.currentTimeMillis(), finishTime);
            showPercent = 1 - (float)(currentTime - startTime) / (float)(finishTime - startTime);
            if (!alive) {
                throw new InterruptedException();
            }
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().requestLayout();
                }
            });
        }

        // The view is blanked, hidden and paused only when nothing else is queued; otherwise it
        // stays visible for the next load.
        if (notifications.size() == 0) {
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSWebView webViewNotification = getWebView();
                    webViewNotification.loadUrl("about:blank");
                    webViewNotification.setVisibility(View.INVISIBLE);
                    webViewNotification.requestLayout();
                    pauseWebView();
                }
            });
        }
    }

    /**
     * The callback's success or failure releases the animator's latch, so every load must end in
     * one of the two.
     */
    private void loadUrlToWebView(final URI uri, final JSWebOnLoadCallback callback) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().loadUrlWithAjax(uri, callback);
            }
        });
    }

    private void presentNotification() throws InterruptedException {
        long startTime = System.currentTimeMillis();
        long currentTime = startTime;
        long finishTime = startTime + NOTIFICATION_SHOW_TIME_MSEC;

        while (currentTime < finishTime) {
            SystemHelper.sleep(20);
            // The last frame is at finishTime, fully shown.
            currentTime = Math.min(System.currentTimeMillis(), finishTime);
            showPercent = (float) (currentTime - startTime) / (float)(finishTime - startTime);
            if (!alive) {
                throw new InterruptedException();
            }
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSWebView webViewNotification = getWebView();
                    showWebView();
                    webViewNotification.requestLayout();
                }
            });
        }
    }
}
