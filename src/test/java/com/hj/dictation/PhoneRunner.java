/*
 * Runs the tests in Robolectric's sandbox but leaves every class under org.apache.http. to the
 * ordinary class loader, so those classes come whole from the httpclient jar and not from
 * android-all's partial copy.
 */
package com.hj.dictation;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as this phone. A phone's Apache HTTP client is whole, but android-all holds only a
 * few of its classes (its older SSL socket factory among them), which break HTTPS through the
 * httpclient jar; the phone takes the whole client from that jar instead.
 */
public class PhoneRunner extends RobolectricTestRunner {
	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder starts from Robolectric's own configuration for the method and adds just
		// this one package rule.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
