/*
 * Checks that starting the AdjustPlugin application sets up Adjust with app token ropng000test,
 * the sandbox environment and DEBUG logging. Adjust's factory hooks swap its logger, package,
 * attribution and click handlers for proxies, and reflection reads the private config the SDK
 * holds.
 */
package com.renralia.plugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IAttributionHandler;
import com.adjust.sdk.ILogger;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ISdkClickHandler;
import com.adjust.sdk.LogLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustPluginTest {

	/** Keeps the first argument of each call to the method, and does nothing else. */
	private static <T> T recorder(Class<T> type, String method, List<Object> calls) {
		// One handler serves every method of the interface. It records args[0] only for the named
		// method, so an empty name records nothing.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			if (m.getName().equals(method)) {
				calls.add(args[0]);
			}
			// Boolean methods get FALSE, because returning null for a primitive boolean would
			// throw when it is unboxed.
			return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
		}));
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void startsAdjustWithTheResourceSettings() throws Exception {
		List<Object> logLevels = new ArrayList<>();
		AdjustFactory.setLogger(recorder(ILogger.class, "setLogLevel", logLevels));
		// Adjust's own hooks take the place of the parts that talk to its servers; they stay set.
		AdjustFactory.setPackageHandler(recorder(IPackageHandler.class, "addPackage", new ArrayList<>()));
		AdjustFactory.setAttributionHandler(recorder(IAttributionHandler.class, "", new ArrayList<>()));
		AdjustFactory.setSdkClickHandler(recorder(ISdkClickHandler.class, "", new ArrayList<>()));

		// Robolectric creates the application class declared in the manifest, so it can be cast to
		// AdjustPlugin.
		AdjustPlugin application = (AdjustPlugin) RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
		application.onCreate();
		try {
			// The config is reached through activityHandler.adjustConfig on the default instance.
			AdjustConfig config = (AdjustConfig) field(field(Adjust.getDefaultInstance(), "activityHandler"), "adjustConfig");
			assertEquals("ropng000test", field(config, "appToken"));
			assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, field(config, "environment"));
			// Takes the last recorded level, since setLogLevel can be called more than once while
			// Adjust starts.
			assertEquals(LogLevel.DEBUG, logLevels.get(logLevels.size() - 1));
		} finally {
			// Tears down in finally so the default instance does not carry into other tests.
			Adjust.getDefaultInstance().teardown(false);
		}
	}
}
