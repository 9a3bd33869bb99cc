package ti.codescanner;

/**
 * Which engine scans, and whether a fallback scan may start.
 */
final class ScanPolicy {

	private ScanPolicy() {}

	/** "fallback" when it is forced, Play services is missing or no built-in camera exists. */
	static String engine(boolean playServices, boolean forceFallback, boolean builtInCamera) {
		return forceFallback || !playServices || !builtInCamera ? "fallback" : "gms";
	}

	/** False only while a fallback scan is open and its host activity is still alive. */
	static boolean canLaunch(boolean open, boolean hostAlive) {
		return !open || !hostAlive;
	}
}
