/*
 * Declares a lookup that returns message text for a key, given a fallback.
 */
package unnamed;

public interface MessageSource {

        public java.lang.String getMessage(java.lang.String key, java.lang.String defaultValue);

}
