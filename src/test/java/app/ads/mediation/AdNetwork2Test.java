/*
 * Checks that sorting AdNetwork2 puts the greatest weight first, and that createAdapter builds an
 * adapter by reflection or gives null for a class name that doesn't resolve.
 */
package app.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdNetwork2Test {

	@Test
	public void theHigherWeightSortsFirst() {
		List<AdNetwork2> items = new ArrayList<>();
		// Only the fifth argument, 3, 9 and 5, orders the names; the expected result puts 9 first
		// and 3 last.
		items.add(new AdNetwork2("light", null, null, "1", 3, 0));
		items.add(new AdNetwork2("heavy", null, null, "2", 9, 0));
		items.add(new AdNetwork2("middle", null, null, "3", 5, 0));

		Collections.sort(items);

		assertEquals("heavy", items.get(0).getName());
		assertEquals("middle", items.get(1).getName());
		assertEquals("light", items.get(2).getName());
	}

	@Test
	public void createAdapterTriesEachConstructorShapeAndGivesNullForAnUnknownName() {
		// A null listener is enough, since the adapter is only built and never loaded.
		AdEvents events = new AdEvents(RuntimeEnvironment.getApplication(), null);

		SilentNetwork adapter = (SilentNetwork) new AdNetwork2(SilentNetwork.class.getName(), "app", "key", "unit", 1, 0).createAdapter(events);

		assertEquals("app", adapter.appId);
		assertEquals("unit", adapter.id);
		assertNull(new AdNetwork2("no.such.Network", "app", "key", "unit", 1, 0).createAdapter(events));
	}
}
