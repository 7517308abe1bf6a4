package com.dl.kycfdc_android.tool;

/**
 * Sends every uncaught exception, on any thread, to one handler.
 */
public final class RCrash {

	public interface ExceptionHandler {
		void uncaughtException(Thread thread, Throwable throwable);
	}

	private RCrash() {
	}

	public static void install(final ExceptionHandler handler) {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				handler.uncaughtException(t, e);
			}
		});
	}
}
