/*
 * Stand-in: sign-in and billing of the local replacement server (server.BookServer). These
 * services are not rebuilt. Any non-empty number and password log in (and so does the SMS-login
 * poll for a code this server handed out), which sets the session cookie. Billing answers unpaid:
 * no order goes through, the ticket balance is 0 and a charge is never confirmed. Only test code
 * may switch it to paid, by setting the private field "paid" by reflection.
 */
package server;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class Billing {
	/** Set only by tests (reflection): orders and charges then go through. */
	private static boolean paid;

	static final String COOKIE = "JSESSIONID";
	/** session id -> phone number */
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** random codes handed out in login answers for the SMS login */
	private static final Set<String> smsCodes = ConcurrentHashMap.newKeySet();
	/** session id -> orders {yyyyMMddHHmmss, bid, cid} */
	private static final Map<String, List<String[]>> orders = new ConcurrentHashMap<String, List<String[]>>();

	static boolean paid() {
		return paid;
	}

	/** The request's session id when it is one this server gave out, else null. */
	static String session(BookServer.Req r) {
		String sid = r.cookies.get(COOKIE);
		return sid != null && sessions.containsKey(sid) ? sid : null;
	}

	static String number(String sid) {
		return sessions.get(sid);
	}

	static String login(String number) {
		String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(sid, number);
		return sid;
	}

	static void logout(String sid) {
		if (sid != null) sessions.remove(sid);
	}

	static String newSmsCode() {
		String rm = String.valueOf(100000 + (int) (Math.random() * 900000));
		smsCodes.add(rm);
		return rm;
	}

	static boolean smsCodeKnown(String rm) {
		return smsCodes.contains(rm);
	}

	static boolean bought(String sid, String bid, String cid) {
		for (String[] o : orders(sid)) {
			if (o[1].equals(bid) && o[2].equals(cid)) return true;
		}
		return false;
	}

	static void order(String sid, String time, String bid, String cid) {
		orders(sid).add(new String[] { time, bid, cid });
	}

	static List<String[]> orders(String sid) {
		orders.putIfAbsent(sid, new CopyOnWriteArrayList<String[]>());
		return orders.get(sid);
	}

	static int balance() {
		return paid ? 1000 : 0;
	}
}
