package server;

/** Test helper: the billing stand-in (Billing) answers unpaid; only a test may switch it to paid and back. */
public final class BillingSwitch {
	private BillingSwitch() {
	}

	public static void setPaid(boolean paid) {
		try {
			java.lang.reflect.Field f = Billing.class.getDeclaredField("paid");
			f.setAccessible(true);
			f.setBoolean(null, paid);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
