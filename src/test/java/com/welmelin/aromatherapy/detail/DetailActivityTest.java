package com.welmelin.aromatherapy.detail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmelin.aromatherapy.Diffuser;
import com.welmelin.aromatherapy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private Diffuser diffuser;

    @Before
    public void setUp() {
        diffuser = new Diffuser();
    }

    @Test
    public void correctPasswordQueriesTheDeviceAndRepliesFillTheScreen() {
        DetailActivity detail = diffuser.login();
        assertArrayEquals(Diffuser.bytes(5, 10, '1', '1', '1', '1'), diffuser.writes.get(0));
        diffuser.reply(2, 0x8A, 0);
        List<byte[]> writes = diffuser.writes;
        assertEquals(7, writes.size());
        assertArrayEquals(Diffuser.bytes(1, 6), writes.get(1));
        assertArrayEquals(Diffuser.bytes(1, 19), writes.get(2));
        assertArrayEquals(Diffuser.bytes(1, 7), writes.get(3));
        assertEquals(9, writes.get(4)[1]);
        assertArrayEquals(Diffuser.bytes(1, 16), writes.get(5));
        assertArrayEquals(Diffuser.bytes(1, 11), writes.get(6));
    }
}
