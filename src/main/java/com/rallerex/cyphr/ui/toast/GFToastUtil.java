/*
 * Queues toast requests and shows them one at a time. Each display method builds a ToastMessage,
 * adds it unless an equal one is queued or showing, and makes sure the worker thread runs. The
 * worker checks twice a second whether the current toast is gone. If it is, the worker posts the
 * next message to the main thread, where showCommonToast records it in currentMessage, shows it
 * and restarts the worker if needed. The queue, the current toast, the current message and the
 * worker thread are static state shared by all callers.
 */
package com.rallerex.cyphr.ui.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.rallerex.cyphr.comm.util.GFApplication;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shows toasts one after another. Duplicate messages that are already queued or currently shown are ignored.
 */
public class GFToastUtil {
    private static Toast toast;
    /**
     * These are pixel offsets for setGravity; y counts from the top or bottom edge, and x of 0
     * keeps the toast centred.
     */
    private static int yOffset = 50;
    private static int xOffset = 0;
    // Added to on the main thread and polled by the worker thread.
    private static Queue<ToastMessage> messages = new ConcurrentLinkedQueue<>();
    private static Thread thread;
    private static ToastMessage currentMessage;


    /**
     * Runs on the main thread, where CheckRunnable posts it, because the Toast is created here;
     * setting currentMessage first lets the display methods reject a duplicate of the toast now on
     * screen.
     */
    private static void showCommonToast(final ToastMessage toastMessage, Context ctx) {
        currentMessage = toastMessage;
        toast = Toast.makeText(ctx, toastMessage.getMessage(), toastMessage.getDuration());
        if (toastMessage.isTop()) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);
        } else {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);
        }
        toast.show();
        loopToast();
    }

    /**
     * Starts the queue worker thread unless it is already running.
     */
    private static void loopToast() {
        // The worker ends once the queue is empty, so a dead or missing thread is replaced, while
        // a live one will pick up newly queued messages on its next check.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new CheckRunnable());
            thread.start();
        }
    }

    public static void displayToastShortTop(String message) {
        ToastMessage messageT = new ToastMessage(message, Toast.LENGTH_SHORT, true);
        // Duplicates are judged by ToastMessage.equals, so two short top requests for "Saved"
        // queue once, but a long top "Saved" is queued separately.
        if (!messages.contains(messageT) && !messageT.equals(currentMessage)) {
            messages.add(messageT);
        }
        loopToast();
    }

    private static boolean toastIsNotShown() {
        // A null toast means nothing has been shown yet. A text toast of an app targeting API 30+
        // has no view (the system draws it), so it counts as not shown.
        return toast == null || toast.getView() == null || !toast.getView().isShown();
    }

    public static void displayToastLongTop(String message) {
        ToastMessage messageT = new ToastMessage(message, Toast.LENGTH_LONG, true);
        if (!messages.contains(messageT) && !messageT.equals(currentMessage)) {
            messages.add(messageT);
        }
        loopToast();
    }

    public static void displayToastShortBottom(String message) {
        ToastMessage messageT = new ToastMessage(message, Toast.LENGTH_SHORT, false);
        if (!messages.contains(messageT) && !messageT.equals(currentMessage)) {
            messages.add(messageT);
        }
        loopToast();
    }

    public static void displayToastLongBottom(String message) {
        ToastMessage messageT = new ToastMessage(message, Toast.LENGTH_LONG, false);
        if (!messages.contains(messageT) && !messageT.equals(currentMessage)) {
            messages.add(messageT);
        }
        loopToast();
    }

    /**
     * Checks every 500 ms whether the current toast is gone; if so, posts the next queued message to the main
     * thread. Ends when the queue is empty.
     * */
    private static class CheckRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                if (toastIsNotShown()) {
                    // Clearing currentMessage lets the same text be queued again once it has left
                    // the screen.
                    currentMessage = null;
                    if (messages.isEmpty()) {
                        break;
                    } else {
                        // The post hands the toast to the main looper, since showCommonToast
                        // creates the Toast there.
                        Handler handler = new Handler(Looper.getMainLooper());
                        final ToastMessage m = messages.poll();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showCommonToast(m, GFApplication.getInstance().getApplicationContext());
                            }
                        });
                    }
                }
                try {
                    // The 500 ms poll means a queued message can wait up to about half a second
                    // after the previous toast disappears.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop keeps polling.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Identifies a request by its text, duration and position, which is what the queue's contains
     * check and the currentMessage comparison use.
     */
    private static class ToastMessage {
        private String message;
        private int duration;
        private boolean isTop;

        private ToastMessage(String message, int duration, boolean isTop) {
            this.message = message;
            this.duration = duration;
            this.isTop = isTop;
        }

        public boolean isTop() {
            return isTop;
        }

        public void setTop(boolean top) {
            isTop = top;
        }

        public int getDuration() {

            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ToastMessage)) return false;

            ToastMessage that = (ToastMessage) o;

            if (duration != that.duration) return false;
            if (isTop != that.isTop) return false;
            // A null message text makes this comparison, and hashCode, throw a
            // NullPointerException.
            return message.equals(that.message);

        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals with the factor 31, so equal messages
            // always hash alike.
            int result = message.hashCode();
            result = 31 * result + duration;
            result = 31 * result + (isTop ? 1 : 0);
            return result;
        }
    }
}
