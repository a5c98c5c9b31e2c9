/*
 * Checks ServicePackageSuit's text form and its keyed storage. Output of toString, parsed back by
 * toServicePackageSuit, keeps the entries keyed by app id. Blank lines and lines without exactly
 * three tab-separated fields are dropped. A put with an existing app id replaces that entry rather
 * than adding one.
 */
package com.dormevio.zhiyue.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServicePackageSuitTest {

	@Test
	public void textFormatRoundTripsAndDropsMalformedLines() {
		ServicePackageSuit suit = new ServicePackageSuit();
		suit.put("7", "com.example.seven", "Seven");
		suit.put("9", "com.example.nine", "Nine");

		// Valid output is followed by a blank line, a two-field line and a four-field line; only
		// the two entries that were put may survive.
		ServicePackageSuit read = ServicePackageSuit.toServicePackageSuit(suit.toString()
				+ "\n   \n" + "11\tonly-two\n" + "12\ta\tb\tc\n");

		assertEquals(2, read.size());
		assertEquals("com.example.seven", read.get("7").getPackageName());
		assertEquals("Nine", read.get("9").getAppName());
		assertFalse(read.containAppId("11"));
		assertFalse(read.containAppId("12"));
	}

	@Test
	public void putReplacesAnExistingApp() {
		ServicePackageSuit suit = new ServicePackageSuit();
		suit.put("7", "com.example.old", "Old");
		// The AppPackage overload with the same id "7" must overwrite the entry made by the string
		// overload.
		suit.put(new AppPackage("7", "com.example.new", "New"));
		assertEquals(1, suit.size());
		assertEquals("com.example.new", suit.get("7").getPackageName());
		suit.remove("7");
		assertTrue(suit.size() == 0);
	}
}
