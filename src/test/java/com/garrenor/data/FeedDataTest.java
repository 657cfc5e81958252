package com.garrenor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrenor.lib.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {

	@Test
	public void failedPageIsAnEmptyGroupWithAnError() {
		NewThingGroup group = DataManager.parseNewThingsGroup("failed");
		assertEquals(ErrorCode.NET_ERROR, group.getErrCode());
		assertTrue(group.getDataList().isEmpty());
		assertNull(group.getNeedCacheData());
	}
}
