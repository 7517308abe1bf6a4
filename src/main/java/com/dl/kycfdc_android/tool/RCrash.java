package com.dl.kycfdc_android.tool;

/**
 * Sends every uncaught exception, on any thread, to one handler, then on to the default handler
 * that was installed before, so the process ends as it would without RCrash.
 */
public final class RCrash {

	public interface ExceptionHandler {
		void uncaughtException(Thread thread, Throwable throwable);
	}

	private RCrash() {
	}

	public static void install(final ExceptionHandler handler) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// installing again replaces the earlier RCrash handler instead of chaining behind it
		Thread.setDefaultUncaughtExceptionHandler(new Chained(handler,
				current instanceof Chained ? ((Chained) current).previous : current));
	}

	private static final class Chained implements Thread.UncaughtExceptionHandler {
		private final ExceptionHandler handler;
		private final Thread.UncaughtExceptionHandler previous;

		Chained(ExceptionHandler handler, Thread.UncaughtExceptionHandler previous) {
			this.handler = handler;
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			handler.uncaughtException(t, e);
			if (previous != null) {
				previous.uncaughtException(t, e);
			}
		}
	}
}
