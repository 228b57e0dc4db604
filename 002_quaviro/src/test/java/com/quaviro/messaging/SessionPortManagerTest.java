package com.quaviro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J34: the receive port pool. */
public class SessionPortManagerTest {

	@Test
	public void claimsFirstFreeEntryReleasesByIdAndNameAndRecycles() {
		List<SessionPortInfo> pool = new ArrayList<SessionPortInfo>();
		for (int i = 0; i < 3; i++) {
			SessionPortInfo entry = new SessionPortInfo();
			entry.addPort(30000 + 4 * i);
			entry.addPort(30002 + 4 * i);
			pool.add(entry);
		}
		SessionPortManager manager = new SessionPortManager(pool);

		assertSame(pool.get(0), manager.nextAvailableReceiveSessionPortInfo("alice"));
		SessionPortInfo bob = manager.nextAvailableReceiveSessionPortInfo("bob");
		assertSame(pool.get(1), bob);
		assertSame(bob, manager.findReceiveSessionPortInfoByUsername("bob"));

		manager.releaseReceiveSessionPortInfoByUsername("alice");
		assertFalse(pool.get(0).isInUse());
		assertNull(pool.get(0).getUsername());
		assertSame(pool.get(0), manager.nextAvailableReceiveSessionPortInfo("carol"));

		bob.setId("bob:30004bob:30006");
		manager.releaseReceiveSessionPortInfoById("bob:30004bob:30006");
		assertNull(manager.findReceiveSessionPortInfoByUsername("bob"));
		assertSame(pool.get(1), manager.nextAvailableReceiveSessionPortInfo("dave"));
		assertSame(pool.get(2), manager.nextAvailableReceiveSessionPortInfo("erin"));
		assertNull("all in use", manager.nextAvailableReceiveSessionPortInfo("frank"));

		manager.recycleReceiveSessionPortInfos();
		for (SessionPortInfo entry : pool) {
			assertFalse(entry.isInUse());
			assertNull(entry.getUsername());
		}
		assertEquals("carol", manager.nextAvailableReceiveSessionPortInfo("carol").getUsername());
	}
}
