package dev.ralrolio.flymemod;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The charging-protocol label that the charging info hooks show, from the protocol loop's output. */
@RunWith(RobolectricTestRunner.class)
public class ChargingProtocolTest {
    @Test
    public void labelsTheSelectedProtocolPreferringRealType() {
        assertEquals("PPS", ChargingProtocol.parse("source 1 0 1 0\nreal SDP [PD_PPS] CDP\nusb PD", null));
        assertEquals("QC 3.0", ChargingProtocol.parse("source 1 0 1 0\nreal \nusb usb_hvdcp_3", null));
    }

    @Test
    public void rejectsDisagreeingSourcesAndAmbiguousLists() {
        assertEquals("", ChargingProtocol.parse("source 1 0 0 1\nreal PD", null));
        // a wireless protocol cannot label a USB sample
        assertEquals("", ChargingProtocol.parse("source 0 1 0 1\nreal PD", "1 0 5000000 1000000 1 0"));
        assertEquals("", ChargingProtocol.text("[PD] [QC]"));
        assertEquals("", ChargingProtocol.text("PD]"));
    }
}
