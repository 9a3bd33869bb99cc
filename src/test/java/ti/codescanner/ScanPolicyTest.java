package ti.codescanner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScanPolicyTest {

	@Test
	public void fallbackWhenForcedOrMissingAndNoRelaunchOverALiveHost() {
		assertEquals("gms", ScanPolicy.engine(true, false, true));
		assertEquals("fallback fallback fallback", ScanPolicy.engine(true, true, true) + " "
				+ ScanPolicy.engine(false, false, true) + " " + ScanPolicy.engine(true, false, false));
		assertEquals("false true true", ScanPolicy.canLaunch(true, true) + " " + ScanPolicy.canLaunch(true, false)
				+ " " + ScanPolicy.canLaunch(false, true));
	}
}
