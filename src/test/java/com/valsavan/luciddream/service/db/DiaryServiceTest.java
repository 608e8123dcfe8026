/*
 * Checks DiaryService over the Robolectric database: the order getData returns, persist inserting
 * or updating depending on the id, and presentForToday. Dates go in and out through DateUtils as
 * year-month-day text such as 2026-03-01. One test drops the singleton and reads through a new
 * one, to show that the rows were really stored and not just kept in memory.
 */
package com.valsavan.luciddream.service.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valsavan.luciddream.AppTestRule;
import com.valsavan.luciddream.model.DreamItem;
import com.valsavan.luciddream.utils.DateUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiaryServiceTest {
    @Rule
    public final AppTestRule app = new AppTestRule();

    private DiaryService diary;

    @Before
    public void openDiary() {
        diary = DiaryService.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void ordersNewerDateFirstThenLargerIdFirst() {
        // a and c share a date, and c is stored later with the larger id, so it comes before a; b
        // has the newest date and leads.
        diary.persist(dream("a", "2026-03-01"));
        diary.persist(dream("b", "2026-03-02"));
        diary.persist(dream("c", "2026-03-01"));

        assertEquals("b c a", titles(diary.getData()));
    }

    @Test
    public void persistUpdatesARowWithAnIdAndInsertsOneWithout() throws Exception {
        DreamItem first = dream("first", "2026-03-01");
        // persist sets the id on first, so the next call with that id updates the row instead of
        // adding one.
        diary.persist(first);
        diary.persist(new DreamItem(first.getId(), "renamed", "other", true, DateUtils.parse("2026-03-04")));
        diary.persist(dream("second", "2026-03-02"));

        // A new singleton reads the rows back from the database.
        AppTestRule.forgetSingletons();
        List<DreamItem> stored = DiaryService.getInstance(RuntimeEnvironment.getApplication()).getData();
        // The renamed entry's new date, 2026-03-04, now puts it ahead of second.
        assertEquals("renamed second", titles(stored));
        assertTrue(stored.get(0).isLd());
        assertEquals("other", stored.get(0).getContent());
    }

    @Test
    public void presentForTodayOnlyWithADreamDatedToday() {
        // 86,400,000 ms is one day, so this dream is dated yesterday.
        diary.persist(dream("yesterday", DateUtils.format(new Date(System.currentTimeMillis() - 86_400_000L))));
        assertFalse(diary.presentForToday());

        diary.persist(dream("today", DateUtils.format(new Date())));
        assertTrue(diary.presentForToday());
    }

    /**
     * The id is null, so persist inserts the entry as a new row.
     */
    private static DreamItem dream(String title, String date) {
        return new DreamItem(null, title, "content", false, DateUtils.parse(date));
    }

    private static String titles(List<DreamItem> items) {
        StringBuilder result = new StringBuilder();
        for (DreamItem item : items) {
            result.append(result.length() == 0 ? "" : " ").append(item.getTitle());
        }
        return result.toString();
    }
}
