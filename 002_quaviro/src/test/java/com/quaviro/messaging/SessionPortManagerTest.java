/*
 * Checks the receive port pool handed to SessionPortManager: claims take the first free entry in
 * list order, entries are released by user name or by id or all at once, and the pool list is
 * shared state. When two managers share one list, a claim through one must not hand out an entry
 * another claim is still taking.
 */
package com.quaviro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** J34: the receive port pool, one for every manager. */
public class SessionPortManagerTest {

	@Test
	public void claimsFirstFreeEntryReleasesByIdAndNameAndRecycles() {
		List<SessionPortInfo> pool = new ArrayList<SessionPortInfo>();
		// Entry i gets ports 30000+4i and 30002+4i, so entry 1 holds 30004 and 30006, matching
		// bob's id below.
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

		// Releasing by name clears both the in-use flag and the user name, and the freed first
		// entry is handed out again ahead of later ones.
		manager.releaseReceiveSessionPortInfoByUsername("alice");
		assertFalse(pool.get(0).isInUse());
		assertNull(pool.get(0).getUsername());
		assertSame(pool.get(0), manager.nextAvailableReceiveSessionPortInfo("carol"));

		bob.setId("bob:30004bob:30006");
		// The id set by hand is what the release-by-id lookup matches against.
		manager.releaseReceiveSessionPortInfoById("bob:30004bob:30006");
		assertNull(manager.findReceiveSessionPortInfoByUsername("bob"));
		assertSame(pool.get(1), manager.nextAvailableReceiveSessionPortInfo("dave"));
		assertSame(pool.get(2), manager.nextAvailableReceiveSessionPortInfo("erin"));
		// carol, dave and erin now hold all three entries, so a fourth claim returns null instead
		// of throwing.
		assertNull("all in use", manager.nextAvailableReceiveSessionPortInfo("frank"));

		// Recycling frees every entry, so the next claim again starts from the first one.
		manager.recycleReceiveSessionPortInfos();
		for (SessionPortInfo entry : pool) {
			assertFalse(entry.isInUse());
			assertNull(entry.getUsername());
		}
		assertEquals("carol", manager.nextAvailableReceiveSessionPortInfo("carol").getUsername());
	}

	/** A second manager's claim waits while the first manager is claiming from the shared pool. */
	@Test
	public void twoManagersNeverClaimTheSameEntry() throws Exception {
		final CountDownLatch claiming = new CountDownLatch(1);
		final CountDownLatch goOn = new CountDownLatch(1);
		List<SessionPortInfo> pool = new ArrayList<SessionPortInfo>();
		// The first setInUse call signals that alice's claim has reached its entry, then blocks
		// for up to five seconds before super marks the entry in use; later calls pass straight
		// through.
		pool.add(new SessionPortInfo() {
			private boolean first = true;

			@Override
			public void setInUse(boolean inUse) {
				if (first) {
					first = false;
					claiming.countDown();
					try {
						goOn.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				super.setInUse(inUse);
			}
		});
		pool.add(new SessionPortInfo());
		final SessionPortManager first = new SessionPortManager(pool);
		final SessionPortManager second = new SessionPortManager(pool);
		final SessionPortInfo[] claimed = new SessionPortInfo[2];

		Thread alice = new Thread(() -> claimed[0] = first.nextAvailableReceiveSessionPortInfo("alice"));
		alice.start();
		claiming.await(5, TimeUnit.SECONDS);
		// bob claims while entry 0 is picked but not yet marked in use, so he gets entry 1 only if
		// his claim waits until alice's finishes.
		Thread bob = new Thread(() -> claimed[1] = second.nextAvailableReceiveSessionPortInfo("bob"));
		bob.start();
		// Gives bob half a second to claim while alice is still blocked.
		bob.join(500);
		// Releases alice; the joins then wait for both claims to finish before the assertions read
		// the shared array.
		goOn.countDown();
		alice.join(5000);
		bob.join(5000);

		assertSame(pool.get(0), claimed[0]);
		assertSame("bob gets the next free entry", pool.get(1), claimed[1]);
		assertEquals("alice", pool.get(0).getUsername());
		assertEquals("bob", pool.get(1).getUsername());
	}
}
