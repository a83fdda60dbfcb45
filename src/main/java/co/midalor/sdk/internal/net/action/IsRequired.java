package co.midalor.sdk.internal.net.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a request entity's field that must hold a valid value before the request is sent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IsRequired {

	public enum Type {
		STRING,
		DATE_MONTH,
		DATE_YEAR
	}

	boolean value() default true;

	Type type() default Type.STRING;
}
