/*
 * Checks IPSeeker lookups through its singleton: addresses that have a record yield their country
 * and area strings, and an address with no record yields the unknown values from Message.
 */
package org.elleto.util.ip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IPSeekerTest {

    @Test
    public void locationOfAddressInRangeOrUnknown() {
        IPSeeker seeker = IPSeeker.getInstance();
        IPLocation location = seeker.getIPLocation("58.20.43.13");
        assertEquals("中国湖南省", location.getCountry());
        assertEquals("联通", location.getArea());
        assertEquals("中国", seeker.getIPLocation("202.112.255.255").getCountry());

        IPLocation unknown = seeker.getIPLocation("58.21.0.0");
        assertEquals(Message.unknown_country, unknown.getCountry());
        assertEquals(Message.unknown_area, unknown.getArea());
    }
}
