/*
 * Exercises three core helpers with no server: QueuedThread's ordered queue, DateUtil's parsing,
 * formatting, rounding and range checks, and JsonUtil's getters that treat a JSON null like an
 * absent key. The queue test suspends the thread while filling it so all four tasks are queued
 * before any runs, then resumes it and waits on a latch that only the last task counts down.
 */
package com.pritelor.core.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilTest {

    /**
     * The task logs its name when called, counts down the latch if one is given, then throws when
     * the name starts with fail; isCancelled returns the fixed flag.
     */
    private static QueuedThread.IQueuedTask task(final List<String> log, final String name,
                                                 final boolean cancelled, final CountDownLatch done) {
        return new QueuedThread.IQueuedTask() {
            @Override
            public void call() {
                log.add(name);
                if (done != null) done.countDown();
                if (name.startsWith("fail")) throw new IllegalStateException(name);
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };
    }

    @Test
    public void queuedThreadRunsTasksInOrderSkipsCancelledAndSurvivesFailures() throws Exception {
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(1);
        QueuedThread thread = new QueuedThread("test");
        // Suspended first so nothing runs while the tasks are queued, which the empty log below
        // confirms.
        thread.setSuspended(true);
        thread.enqueue(task(log, "a", false, null));
        thread.enqueue(task(log, "fail-b", false, null));
        thread.enqueue(task(log, "skipped", true, null));
        // Only this last task holds the latch, so once it opens the three queued before it have
        // been handled.
        thread.enqueue(task(log, "c", false, done));
        assertTrue(log.isEmpty());
        thread.setSuspended(false);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Interrupts the worker thread once the queue has drained.
        thread.interrupt();
        // The cancelled task never ran, and c still ran after fail-b threw.
        assertEquals(List.of("a", "fail-b", "c"), log);
    }

    @Test
    public void dateUtilParsesFormatsAndRounds() {
        Date noon = DateUtil.dateFromISO("2015-06-01 12:37:00");
        assertEquals("2015-06-01 12:37:00", DateUtil.dateToISO(noon));
        assertEquals(noon, DateUtil.dateFromISOTZ("2015-06-01T12:37:00Z"));
        assertEquals(noon, DateUtil.dateFromRFC1123("Mon, 01 Jun 2015 12:37:00 GMT"));
        // The short RFC 1123 form, with no weekday and no seconds, gives the same instant.
        assertEquals(DateUtil.dateFromISO("2015-06-01 12:37:00"), DateUtil.dateFromRFC1123("01 Jun 2015 12:37 GMT"));
        assertNull(DateUtil.dateFromISO("not a date"));
        // 12:37 rounded to a 15-minute step gives 12:30.
        assertEquals("2015-06-01 12:30:00", DateUtil.dateToISO(DateUtil.roundMinutes(noon, 15)));
        Date nine = DateUtil.dateFromISO("2015-06-01 09:00:00");
        Date ten = DateUtil.dateFromISO("2015-06-01 10:00:00");
        Date eleven = DateUtil.dateFromISO("2015-06-01 11:00:00");
        // Ranges that only touch, 9 to 10 and 10 to 11, do not conflict; 9 to 11 overlaps 10 to 11
        // and does.
        assertFalse(DateUtil.timeRangesConflict(nine, ten, ten, eleven));
        assertTrue(DateUtil.timeRangesConflict(nine, eleven, ten, eleven));
    }

    @Test
    public void jsonUtilTreatsAbsentAndNullAlike() throws Exception {
        JSONObject jso = new JSONObject("{\"s\":\"x\",\"n\":null,\"i\":5,\"a\":[\"p\",null]}");
        assertEquals("x", JsonUtil.nullString(jso, "s"));
        // A JSON null reads as null, just like a null object does.
        assertNull(JsonUtil.nullString(jso, "n"));
        assertNull(JsonUtil.nullString(null, "s"));
        assertEquals("d", JsonUtil.nullString(jso, "missing", "d"));
        assertEquals(5, JsonUtil.nullInt(jso, "i"));
        // nullInt gives 0 for a JSON null, while nullInteger gives null for an absent key.
        assertEquals(0, JsonUtil.nullInt(jso, "n"));
        assertNull(JsonUtil.nullInteger(jso, "missing"));
        assertNull(JsonUtil.nullJsa(jso, "s"));
        // stringArray keeps a null element as null, and a null array gives an empty one.
        assertArrayEquals(new String[]{"p", null}, JsonUtil.stringArray(JsonUtil.nullJsa(jso, "a")));
        assertEquals(0, JsonUtil.stringArray((JSONArray) null).length);
    }
}
