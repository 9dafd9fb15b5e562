package com.syviNia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EscanEncoderTest {
    @Test
    public void storedLicenceValuesDecodeBackAndBlankBecomesUnknown() {
        String encoded = EscanEncoder.androidEncode("2026-12-31");
        assertNotEquals("2026-12-31", encoded);
        assertEquals("2026-12-31", EscanEncoder.androidDecode(encoded));
        assertEquals("UNKNOWN", EscanEncoder.androidDecode(EscanEncoder.androidEncode("  ")));
    }
}
