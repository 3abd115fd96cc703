/*
 * Tests the local order list that TVSDKClient keeps per payWay and gameId, and the ShafaRmsAdapter
 * and ShafaRecordStore it sits on, using a Robolectric activity as the store's context.
 */
package com.tordedex.tv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.tordedex.tv.sdk.utils.NetHander;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The local order list and the record store under it. */
@RunWith(RobolectricTestRunner.class)
public class OrderStoreTest {
	@Before
	public void store() {
		TVSDKClient.rmsActivity = Robolectric.buildActivity(Activity.class).get();
		NetHander.payWay = "7";
		NetHander.gameId = "g";
	}

	@After
	public void forgetStore() {
		TVSDKClient.rmsActivity = null; // as on a new device: init must set it before its first rms call
	}

	@Test
	public void addOrderKeepsTheLatestTwentyOnceEach() throws Exception {
		// Twenty-one orders, o0 to o20, leave o1 to o20, as the list holds the latest twenty.
		// Adding o5 again neither duplicates nor moves it, and deleting o7 leaves 19: o6 at index
		// 5, o8 at 6, o20 at 18.
		for (int i = 0; i <= 20; i++) {
			TVSDKClient.addOrder("o" + i);
		}
		TVSDKClient.addOrder("o5");
		TVSDKClient.deleteOrder("o7");
		JSONArray kept = new JSONArray(TVSDKClient.getCurrentOrders("7", "g"));
		assertEquals(19, kept.length());
		assertEquals("o1", kept.getString(0));
		assertEquals("o6", kept.getString(5));
		assertEquals("o8", kept.getString(6));
		assertEquals("o20", kept.getString(18));
	}

	@Test
	public void recordIsOverwrittenInPlaceAndRemoveAllEmpties() {
		ShafaRmsAdapter rms = new ShafaRmsAdapter("test");
		// A second put under the same key replaces the record rather than adding one.
		rms.put("k", "first", 0);
		rms.put("k", "second", 0);
		assertEquals("second", rms.getString("k", 0));
		assertEquals(1, rms.getNumRecords());
		rms.removeAll();
		assertEquals(0, rms.getNumRecords());
		assertNull(rms.getString("k", 0));
	}

	@Test
	public void deleteKeepsEachSizeWithItsRecord() {
		ShafaRecordStore store = ShafaRecordStore.openRecordStore("sizes", true);
		assertEquals(0, store.getNextRecordID());
		for (int id = 1; id <= 3; id++) {
			// Record id gets id bytes, so sizes run 1, 2, 3.
			store.addRecord(new byte[id], 0, id, id);
		}
		// After the delete, sizes 2 and 3 sit at ids 1 and 2; removing id 2 then leaves one record
		// of 2 bytes, so getSize is 2.
		store.deleteRecord(1);
		assertEquals(2, store.getRecordSize(1));
		assertEquals(3, store.getRecordSize(2));
		assertEquals(3, store.getRecord(2).length);
		store.deleteRecord(2);
		assertEquals(1, store.getNumRecords());
		assertEquals(2, store.getSize());
	}
}
