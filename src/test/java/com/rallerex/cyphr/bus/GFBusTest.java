/*
 * Checks that an event posted on a worker thread is not delivered on that thread but is queued,
 * then handed to the subscriber on the main thread once the main looper runs.
 */
package com.rallerex.cyphr.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GFBusTest {

    private Thread deliveredOn;
    private FetchMessagesEvent received;

    @Subscribe
    public void onFetchMessages(FetchMessagesEvent event) {
        deliveredOn = Thread.currentThread();
        received = event;
    }

    @Test
    public void eventPostedFromWorkerReachesSubscriberOnMainThread() throws Exception {
        final GFBus bus = new GFBus();
        final FetchMessagesEvent event = new FetchMessagesEvent(3, 10);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                bus.register(GFBusTest.this);
                bus.post(event);
            }
        });
        worker.start();
        worker.join();
        // The worker has finished, yet nothing has arrived: delivery waits on the paused main
        // looper.
        assertNull(received);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(event, received);
        // Confirms the subscriber ran on the main thread and not on the worker that posted.
        assertEquals(Looper.getMainLooper().getThread(), deliveredOn);
    }
}
