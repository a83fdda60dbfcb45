/*
 * Renders a single error message as one SimpleDB attribute named "ErrorMessage", written into
 * whatever map the SimpleDbView flattening passes to renderInto.
 */
package it.melravel.appdna.android.profiling.view;

import java.util.Map;

/**
 * A view for details related to logging errors/exceptions
 */
public class ErrorDetailsSimpleDbView extends SimpleDbView {
	private static class AttributeName {
		static final String							ERROR_MESSAGE = "ErrorMessage";
	} 

	private final String						errorMessage;
	
	public ErrorDetailsSimpleDbView(String errorMessage) {
		super();
		this.errorMessage = errorMessage;
	}
	
	@Override
	protected void renderInto(Map<String, String> attributeMap) {
		attributeMap.put(AttributeName.ERROR_MESSAGE, errorMessage);
	}
}
