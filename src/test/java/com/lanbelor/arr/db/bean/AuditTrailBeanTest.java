/*
 * Runs AuditTrailBean outside a container by putting proxies into its factory and utx fields, all
 * served by one InvocationHandler. The handler logs every createEntityManager and close call and
 * collects persisted entities. It answers queries with zero or no rows and can be told to make
 * flush throw. The tests call each public operation and read the log to check that every
 * EntityManager that is opened gets closed, even when the work fails. They also check that an
 * audit with no syslog timestamp is still persisted.
 */
package com.lanbelor.arr.db.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanbelor.arr.db.AuditTrail;

import jakarta.persistence.EntityManagerFactory;
import jakarta.transaction.Status;
import jakarta.transaction.UserTransaction;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The bean's use of its EntityManagers, over a persistence provider that records the calls and
 * answers every query with no rows.
 */
class AuditTrailBeanTest {

	private final List<String> calls = new ArrayList<>();
	private final List<Object> persisted = new ArrayList<>();
	private boolean failFlush;
	private final AuditTrailBean bean = new AuditTrailBean();

	/**
	 * Any interface return type, or the type asked of unwrap, gets a new proxy over this same
	 * handler, so chains such as factory to EntityManager to query keep working; void methods fall
	 * through and return null.
	 */
	private final InvocationHandler provider = (proxy, method, args) -> {
		String name = method.getName();
		if (name.equals("createEntityManager") || name.equals("close")) {
			calls.add(name);
		} else if (name.equals("persist")) {
			persisted.add(args[0]);
		} else if (name.equals("flush") && failFlush) {
			throw new IllegalStateException("flush failed");
		} else if (name.equals("getSingleResult")) {
			return 0L;
		} else if (name.equals("getResultList")) {
			return List.of();
		} else if (name.equals("getStatus")) {
			return Status.STATUS_ACTIVE;
		} else if (name.equals("getSecondLevelCacheRegionNames")) {
			return new String[0];
		}
		Class<?> type = name.equals("unwrap") ? (Class<?>) args[0] : method.getReturnType();
		if (type.isInterface()) {
			return proxy(type);
		}
		// Primitive results must be non-null boxed values, because a proxy that returns null for a
		// primitive return type throws NullPointerException.
		return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
	};

	private Object proxy(Class<?> type) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, provider);
	}

	@BeforeEach
	void inject() throws Exception {
		// Reflection sets the private fields by name, so the bean needs no injection container.
		for (Object[] field : new Object[][] { { "factory", EntityManagerFactory.class }, { "utx", UserTransaction.class } }) {
			Field f = AuditTrailBean.class.getDeclaredField((String) field[0]);
			f.setAccessible(true);
			f.set(bean, proxy((Class<?>) field[1]));
		}
	}

	private void insert(Date syslogTimestamp) throws Exception {
		bean.insertAudit("E", new Date(), "0", false, "110112", "DCM", "Query", null, null, null, "source", null, null, null,
				"127.0.0.1", "app", "host", "msg", syslogTimestamp, 85, "42", 1, "<AuditMessage/>", new LinkedList<>(), new LinkedList<>());
	}

	@Test
	void everyEntityManagerIsClosedAlsoWhenTheWorkFails() throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		bean.filterAuditsForIti81(now, now, null, null, null, null, null, "source", null, null, null, null, null);
		insert(now);
		bean.count(null, null, null, null, null, null, null);
		bean.getPageForViewer(0, 10, null, null, null, null, null, null, null);
		bean.getSyslogEntries(null, null, null, null, null, null, null, null, null);
		bean.getStatistics();
		failFlush = true;
		assertThrows(IllegalStateException.class, () -> bean.count(null, null, null, null, null, null, null));
		// Seven operations ran and the last one failed in flush, so each must add one
		// createEntityManager and one close: 7 + 7 = 14 entries.
		assertEquals(14, calls.size());
		assertEquals(7, calls.stream().filter("close"::equals).count(), calls.toString());
	}

	@Test
	void anAuditWithoutSyslogTimestampIsStored() throws Exception {
		insert(null);
		assertEquals(1, persisted.size());
		assertNull(((AuditTrail) persisted.get(0)).getSyslogTimestamp());
	}
}
