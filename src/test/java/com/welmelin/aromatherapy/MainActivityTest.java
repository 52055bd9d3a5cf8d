package com.welmelin.aromatherapy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsNamedDiffusersOncePerName() {
        Diffuser diffuser = new Diffuser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        diffuser.advertise();
        diffuser.advertise("AA:BB:CC:DD:EE:02", Diffuser.NAME, Diffuser.RECORD);
        diffuser.advertise("AA:BB:CC:DD:EE:03", null, Diffuser.RECORD);
        diffuser.advertise("AA:BB:CC:DD:EE:04", "Other", Diffuser.bytes(2, 1, 6, 5, 0xFF, 0x4C, 0x00, 1, 2));
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("v1.0.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
    }
}
