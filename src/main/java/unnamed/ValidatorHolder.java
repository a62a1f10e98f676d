/*
 * Compiled once and shared. In "code 123456 ref 9" CODE_PATTERN finds 123456, while a 9-digit run
 * yields nothing because every 4–8-digit part of it touches another digit.
 */
package unnamed;

/**
 * Patterns that pick values out of text.
 */
public final class ValidatorHolder {
    /** A sign-in code in an SMS: a run of 4 to 8 digits that no other digit touches. */
    public static final TextPattern CODE_PATTERN = new TextPattern("(?<![0-9])[0-9]{4,8}(?![0-9])");

    private ValidatorHolder() {
    }
}
