package com.fenmeno.cycling.mail;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The new-mail summaries that the logger service hands on ("newMailSummaries"). */
@RunWith(RobolectricTestRunner.class)
public class MailSummaryParcelTest {

    @Test
    public void summariesSurviveTheParcel() {
        List<Mail.Summary> sent = new ArrayList<>();
        sent.add(new Mail.Summary("rider@example.com", "A Rider", 1700000000123L, false));
        sent.add(new Mail.Summary("club@example.com", "", 1700000099000L, true));

        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(sent);
        parcel.setDataPosition(0);
        List<Mail.Summary> received = parcel.createTypedArrayList(Mail.Summary.CREATOR);
        parcel.recycle();

        assertEquals(2, received.size());
        assertEquals("rider@example.com", received.get(0).address);
        assertEquals("A Rider", received.get(0).name);
        assertEquals(1700000000123L, received.get(0).date);
        assertEquals(false, received.get(0).seen);
        assertEquals(1700000099000L, received.get(1).date);
        assertEquals(true, received.get(1).seen);
    }
}
