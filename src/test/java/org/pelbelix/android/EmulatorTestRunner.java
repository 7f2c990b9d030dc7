/*
 * Configures Robolectric's sandbox class loader for these tests. It starts from the default
 * configuration for each test method and adds Marker to the classes not acquired. It then rebuilds
 * the configuration with an acquire rule that also pulls javax.microedition classes, except the
 * khronos ones, into the sandbox.
 */
package org.pelbelix.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app as the phone: MIDP classes (javax.microedition.*, the app's MidiAudioPlayer among them) are loaded
 * inside the sandbox so that they see the shadowed Android classes and the same MicroEmulatorService.context.
 */
public class EmulatorTestRunner extends RobolectricTestRunner {

	/** Keeps this runner's sandboxes apart from those of the default runner. */
	static final class Marker {
	}

	public EmulatorTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		b.doNotAcquireClass(Marker.class.getName());
		// The builder's lists go unchanged into an anonymous subclass, so every default list stays
		// in force and only shouldAcquire is widened.
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				// Precedence groups this as default OR (microedition AND NOT khronos), so khronos
				// classes stay outside unless the default rule already acquires them.
				return super.shouldAcquire(name) || name.startsWith("javax.microedition.")
						&& !name.startsWith("javax.microedition.khronos.");
			}
		};
	}

}
