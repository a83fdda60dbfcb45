package it.melravel.appdna.android.log;

/**
 * Logging interface. All logging passes through this interface to be logged using the implementation's mechanism.
 */
public interface Logger {

	/**
	 * Each level method takes a category, which implementations pass on as the tag; Android keeps
	 * only e and w.
	 */
	void e( String category, String message );
	void w( String category, String message );
	void i( String category, String message );
	void d( String category, String message );
	void v( String category, String message);

	/**
	 * Initializes a scoped logging instance bound to the specified category.
	 *
	 * @param category The category to use when logging to this instance.
	 * @return A scoped logging instance bound to the specified category.
	 */
	Scoped scopedTo( String category );

	/**
	 * Scoped logging interface, which forwards its calls to its underlying Logging interface, but always in the same category.
	 */
	interface Scoped {
		void e( String message );
		void w( String message );
		void i( String message );
		void d( String message );
		void v( String message );
	}

}
